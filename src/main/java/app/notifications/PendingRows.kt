/*
 * Validates and trims stored notification tap rows; removeMatching always runs filterRecent first,
 * so the list it returns is the cleaned list even when nothing matched.
 */
package app.notifications

internal object PendingRows {
    val md5Pattern = Regex("[a-f0-9]{32}")
    val sha256Pattern = Regex("[a-f0-9]{64}")

    /**
     * A future tapTime gives a negative difference and is dropped, as is anything older than
     * 604,800,000 ms (seven days); distinctBy keeps the first row per nonce, then only the last 96
     * remain.
     */
    fun filterRecent(nowMillis: Long, rows: List<NotificationTap>): List<NotificationTap> =
        rows.filter { row ->
            row.nonce.matches(md5Pattern) &&
                row.campaign.matches(RouteUtils.SdnPattern) &&
                row.destination.matches(sha256Pattern) &&
                nowMillis - row.tapTime in 0..604_800_000L
        }.distinctBy { it.nonce }.takeLast(96)

    /** Drops every row sharing the nonce when an exact nonce/campaign/destination match exists. */
    fun removeMatching(
        rows: List<NotificationTap>,
        nonce: String?,
        campaign: String?,
        destination: String,
        nowMillis: Long
    ): Pair<List<NotificationTap>, Boolean> {
        val current = filterRecent(nowMillis, rows)
        val removed = current.any { row ->
            row.nonce == nonce &&
                row.campaign == campaign &&
                row.destination == destination
        }
        val updated = if (removed) current.filter { row -> row.nonce != nonce } else current
        return updated to removed
    }
}
