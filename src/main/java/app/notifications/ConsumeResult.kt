/*
 * Pairs a revision with a consumed flag; the one-argument constructor leaves the revision empty.
 */
package app.notifications

private data class ConsumeResult(val revision: String, val consumed: Boolean) {
    constructor(consumed: Boolean) : this("", consumed)

    override fun hashCode(): Int = consumed.hashCode() * 31 + revision.hashCode()

    override fun toString(): String = "Result(consumed=$consumed, revision=$revision)"
}
