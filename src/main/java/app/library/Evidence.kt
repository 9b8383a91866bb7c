/*
 * Picks one artifact report: a split-install Java result wins, then a measured native report,
 * otherwise the Java report.
 */
package app.library

data class Evidence(
    val nativeResult: Result,
    val javaReport: ArtifactReport,
) {
    fun resolveReport(): ArtifactReport= when {
        javaReport.status == MeasurementStatus.SPLIT_INSTALL -> javaReport
        nativeResult.report.status == MeasurementStatus.MEASURED -> nativeResult.report
        else -> javaReport
    }
}
