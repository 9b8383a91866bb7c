/*
 * A media rule set or a URL rewrite that breaks the rules' limits. The code tells where it came
 * from: 2 the rule parser (MediaRuleParser), 3 a rewrite in RuleHttpClient's newCall. It is an
 * IOException so that it fails the call that applied the rules.
 */
package app.extractor

import java.io.IOException

class RuleParseException(val code: Int) : IOException("rule error $code")
