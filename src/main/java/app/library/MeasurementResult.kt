/*
 * The cache field is set by measure only after successful hashing.
 */
package app.library

data class MeasurementResult(val report: ArtifactReport, val cache: CachedReport? = null) {
	override fun toString(): String = "Result(report=$report, cache=$cache)"
}
