/*
 * Outcome of an ad opportunity that SessionTracker.reportEligibilityOnce reports once per session,
 * placement and reason: the reason sent (one of SessionTracker.validReasons) and its detail.
 */
package app.ads

enum class DataSource(val reason: String, val detail: String) {
    /** The app-open ad went on screen. */
    APP_OPEN_READY("eligible", "app_open_shown"),
    /** The app-open ad was loaded but the provider could not show it. */
    APP_OPEN_FAILED("provider", "app_open_show_failed"),
}
