/*
 * The kind of place a notification's route opens, as RouteUtils.parseRoute reads it from the
 * payload's target type.
 */
package app.notifications

enum class NotificationSource {
    HOME,
    POST,
    SERIES,
    RADIO,
    CHANNEL,
    MATCH,
    CATEGORY,
    SECTION,
    COMMENT,
    REPORT,
    EXTERNAL,
}
