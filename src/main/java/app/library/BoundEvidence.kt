/*
 * Pairs an evidence JSON object with an optional alias.
 */
package app.library

import org.json.JSONObject

internal data class BoundEvidence(
	val evidence: JSONObject,
	val alias:
	String?,
) {
	override fun toString(): String = "Bound(evidence=$evidence, alias=$alias)"
}
