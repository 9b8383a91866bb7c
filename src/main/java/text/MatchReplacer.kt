/*
 * Replacements for Regex.replace, chosen by kind. Kind 14 (comment text): a matched user mention
 * is wrapped in a left-to-right isolate, so "@name" keeps its reading order inside Arabic text.
 */
package text

class MatchReplacer(private val kind: Int) : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence =
        when (kind) {
            14 -> "\u2066" + match.value + "\u2069"
            else -> match.value
        }
}
