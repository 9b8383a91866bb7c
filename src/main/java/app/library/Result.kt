/*
 * Pairs an artifact report with the lowercase reason code that explains it.
 */
package app.library

data class Result(
    val report: ArtifactReport,
    val reason: String,
)
