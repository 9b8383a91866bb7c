/*
 * Pairs a file stamp with the report measured under it.
 */
package app.library

data class CachedReport(val stamp: FileStamp, val report: ArtifactReport) {
	override fun toString(): String = "Cache(stamp=$stamp, report=$report)"
}
