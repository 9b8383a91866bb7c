/*
 * Picks one artifact report: a split-install Java result wins, then a measured native report,
 * otherwise the Java report.
 */
package app.library

data class Evidence(
    val native: Result,
    val java: ArtifactReport,
) {
    fun resolveReport(): ArtifactReport= when {
        java.status == MeasurementStatus.SPLIT_INSTALL -> java
        native.report.status == MeasurementStatus.MEASURED -> native.report
        else -> java
    }
}
