/*
 * Pairs a required video period plan with an optional audio plan.
 */
package app.download

data class MediaPackage(
    val video: PeriodPlan,
    val audio: PeriodPlan?,
)
