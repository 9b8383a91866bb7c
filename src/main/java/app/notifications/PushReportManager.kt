/*
 * Queues push-notification reports (install capability, per-post follow state and per-campaign
 * received/displayed/opened events) as JSON rows in SessionStore, then uploads them in signed
 * batches from a background worker. Every read-modify-write of those rows runs under `lock`, while
 * `reportMutex` lets only one upload run at a time and is held across the network call. Recording
 * methods append a row, commit it, then call scheduleReportWorker, whose worker is expected to
 * call sendPendingReports. Uploading takes the oldest eight rows, checks the signed response item
 * by item, and removes only rows the server finished.
 */
package app.notifications

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.library.SessionStore
import com.garvenix.orgs.data.remote.ApiClient
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.garvenix.orgs.notifications.NotificationReportWorker
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

object PushReportManager {

    /**
     * Queued rows waiting for upload, stored as one JSON array and capped at MAX_OBSERVATIONS.
     */
    private const val KEY_OBSERVATIONS = "app_push_observations_v1"
    /**
     * Comma-separated campaign keys already shown to the user, capped at MAX_DISPLAYED.
     */
    private const val KEY_DISPLAYED = "app_push_displayed_v1"

    private const val MAX_OBSERVATIONS = 96
    /**
     * Pending tap records that link a notification nonce to its campaign and route, so an open can
     * be matched back to the tap.
     */
    private const val KEY_TAPS = "app_push_taps_v1"
    private const val MAX_TAPS = 96
    /**
     * Milliseconds added to the local clock so that signed timestamps follow the server's clock.
     */
    private const val KEY_ORDER_CLOCK = "app_push_report_clock_v2"

    /**
     * Seven days: rows and seen-events older than this are dropped when loaded.
     */
    private const val RETENTION_MS = 7L * 24L * 60L * 60L * 1000L
    private const val ONE_DAY_MS = 24L * 60L * 60L * 1000L
    private const val MAX_DISPLAYED = 96
    /**
     * The dedupe history of sent events is kept larger than the upload queue, so an event already
     * uploaded is still not queued a second time.
     */
    private const val MAX_OBSERVED = 288
    /**
     * Fingerprint of the last capability report the server finished; KEY_CAP_ACK_AT holds when it
     * was stored.
     */
    private const val KEY_CAP_ACK = "app_push_cap_ack_v2"
    private const val KEY_CAP_ACK_AT = "app_push_cap_ack_at_v2"
    private const val KEY_TOPIC_ACK = "app_push_topic_ack_v2"
    /**
     * KEY_SEQ and KEY_FOLLOW_SEQ keep separate counters for nextSequence.
     */
    private const val KEY_SEQ = "app_push_cap_seq_v1"
    private const val KEY_FOLLOW_SEQ = "app_push_follow_seq_v1"
    private const val KEY_OBSERVED = "app_push_observed_v2"
    /**
     * Campaign keys must be "sdn_" followed by exactly 32 lowercase hex digits, or every event
     * method ignores them.
     */
    val campaignKeyPattern = Regex("sdn_[a-f0-9]{32}")

    /**
     * Held across the whole upload so two sends never take the same rows; `lock` is taken only
     * briefly inside it and never across the network call.
     */
    val reportMutex = Mutex()
    val lock = Any()
    /**
     * While null, reportCapability and scheduleReportWorker return without doing anything.
     */
    @Volatile
    var appContext: Application? = null

    /**
     * True only when the stored master switch (default true) is on, a context is given and the
     * system allows notifications for the app.
     */
    fun areNotificationsEnabled(context: Context?): Boolean {
        return SessionStore.sp.getBoolean("notif_master", true) &&
            context != null &&
            NotificationManagerCompat.from(context).areNotificationsEnabled()
    }
    /**
     * Queues a capability report unless an identical one was acknowledged within the last day or
     * is already queued.
     */
    fun reportCapability() {
        val context = appContext ?: return
        // Any device with notifications blocked reports "denied"; otherwise API 33 and above
        // report "granted" and older versions "not_required".
        val status = when {
            !NotificationManagerCompat.from(context).areNotificationsEnabled() -> "denied"
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> "granted"
            else -> "not_required"
        }
        val payload = JSONObject()
            .put("version", 1)
            .put("kind", "capability")
            .put("master_enabled", SessionStore.isNotificationsEnabled())
            .put("permission_state", status)
            .put("token_present", SessionStore.getString("fcm_token_v1", null)?.isNotBlank() == true)
            .put("all_topic_confirmed", SessionStore.getString(KEY_TOPIC_ACK, null) == "1")
            .put("app_version_code", 161)
            .put("categories", JSONObject()
                .put("movies", SessionStore.isMoviesNotifyEnabled())
                .put("series", SessionStore.isSeriesNotifyEnabled())
                .put("channels", SessionStore.isChannelsNotifyEnabled())
                .put("general", SessionStore.isGeneralNotifyEnabled()))
        val installId = SessionStore.getInstallId()
        val origin = ServerConfigManager.getOriginUrl()
        // The fingerprint is the hex SHA-256 of install id, origin and payload, taken before
        // report_seq and the fingerprint are added, so two identical states give the same value.
        val fingerprint = MessageDigest.getInstance("SHA-256")
            .digest((installId + origin + payload).toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        synchronized(lock) {
            val now = System.currentTimeMillis()
            val acknowledgedAt = SessionStore.getString(KEY_CAP_ACK_AT, null)?.toLongOrNull() ?: 0L
            // A negative age, after the clock moves back, falls outside 0..ONE_DAY_MS, so the
            // report is sent again.
            if (SessionStore.getString(KEY_CAP_ACK, null) == fingerprint && now - acknowledgedAt in 0..ONE_DAY_MS) return
            if (loadObservations().any { it.optString("local_fingerprint") == fingerprint }) return
            payload.put("report_seq", nextSequence(KEY_SEQ))
                .put("local_fingerprint", fingerprint)
            // Replaces any queued capability row, so at most one capability report waits at a
            // time.
            appendObservation(payload) { it.optString("kind") == "capability" }
        }
        scheduleReportWorker()
    }
    /**
     * Stores the key only when recipient_id is blank and the campaign key is valid, then queues a
     * "displayed" event.
     */
    fun markDisplayed(data: HashMap<String, String>) {
        val recipientId = data["recipient_id"].orEmpty()
        if (recipientId.isNotBlank()) return
        val campaignKey = data["app_campaign_key"].orEmpty()
        if (!campaignKey.matches(campaignKeyPattern)) return
        synchronized(lock) {
            val present = SessionStore.sp.getString(KEY_DISPLAYED, null).orEmpty()
                .split(',')
                .filter { it.matches(campaignKeyPattern) }
            // distinct() keeps the first occurrence, so a key already present keeps its place and
            // is not moved to the end; with 96 keys already stored, adding one new key drops the
            // oldest.
            val next = (present + campaignKey).distinct().takeLast(MAX_DISPLAYED).joinToString(",")
            SessionStore.sp.edit()
                .putString(KEY_DISPLAYED, next)
                .apply()
        }
        recordEvent(campaignKey, "displayed")
    }
    /**
     * Matches the exact key in the stored list and does not look at recipient_id.
     */
    fun wasDisplayed(data: HashMap<String, String>): Boolean {
        val campaignKey = data["app_campaign_key"].orEmpty()
        if (!campaignKey.matches(campaignKeyPattern)) return false
        return synchronized(lock) {
            SessionStore.sp.getString(KEY_DISPLAYED, null).orEmpty()
                .split(',')
                .contains(campaignKey)
        }
    }
    fun scheduleReportWorker() {
        val context = appContext ?: return
        // Initial delay is 5 + 0..115, so 5 to 120 seconds.
        val initialDelay = 5L + SecureRandom().nextInt(116)
        val request = OneTimeWorkRequest.Builder(NotificationReportWorker::class.java)
            .setConstraints(NotificationReportWorker.CONSTRAINTS)
            .setInitialDelay(initialDelay, TimeUnit.SECONDS)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // APPEND chains this request after any pending work of the same unique name, so earlier
        // requests are not replaced.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "sd-notification-reports-v2",
            ExistingWorkPolicy.APPEND,
            request
        )
    }
    /**
     * Adds a fresh nonce under "sd_notification_tap_v1" and records a matching pending tap, so
     * recordTap can later pair the open with this notification.
     */
    fun attachTapToken(payload: LinkedHashMap<String, String>): Map<String, String> {
        val campaignKey = payload["app_campaign_key"].orEmpty()
        if (!campaignKey.matches(campaignKeyPattern)) return payload
        val recipientId = payload["recipient_id"].orEmpty()
        if (recipientId.isNotBlank()) return payload
        val route = RouteUtils.parseRoute(payload)
        if (route?.kind == NotificationSource.EXTERNAL) return payload
        // Without a parsed route there is no digest to match on later, so the payload is returned
        // unchanged.
        val digest = RouteUtils.parseRoute(payload)?.let { RouteUtils.routeDigest(it, payload) } ?: return payload
        val nonce = UUID.randomUUID().toString().replace("-", "")
        val recorded = synchronized(lock) {
            val now = System.currentTimeMillis()
            // Pruned with the current time both before and after the new tap is added.
            val entries = PendingRows.filterRecent(
                now,
                PendingRows.filterRecent(now, loadTaps()) + NotificationTap(now, nonce, campaignKey, digest)
            )
            SessionStore.putAndCommit(KEY_TAPS, serializeTaps(entries))
        }
        // The nonce is attached only if the tap list was committed, so an open never carries a
        // nonce that has no stored tap.
        return if (recorded) payload + ("sd_notification_tap_v1" to nonce) else payload
    }
    /**
     * Records the open only when the early "kc_open_section" extra is empty or agrees with the
     * parsed route.
     */
    fun handleOpenIntent(intent: Intent) {
        val route = DeepLinkRouter.readRouteExtras(intent)
        val earlySection = intent.getStringExtra("kc_open_section").orEmpty()
        val parsed = RouteUtils.parseRoute(route)
        // For example, early "movies" with a SECTION route whose section is "movies" is recorded,
        // and early "home" with a HOME route is recorded; any other pairing returns.
        if (earlySection.isNotEmpty() &&
            (
                (parsed?.kind != NotificationSource.SECTION ||
                    parsed.section != earlySection) &&
                    (parsed?.kind != NotificationSource.HOME ||
                        earlySection != "home")
                )
        ) return
        recordTap(route)
    }
    /**
     * Counts an open only when it removes a stored pending tap, so each tap gives at most one
     * "opened" event.
     */
    fun recordTap(payload: Map<String, String>) {
        val recipientId = payload["recipient_id"].orEmpty()
        if (recipientId.isNotBlank()) return
        if (RouteUtils.parseRoute(payload)?.kind == NotificationSource.EXTERNAL) return
        val routeDigest = RouteUtils.parseRoute(payload)?.let { RouteUtils.routeDigest(it, payload) } ?: return
        val campaignKey = payload["app_campaign_key"].orEmpty()
        val nonce = payload["sd_notification_tap_v1"].orEmpty()
        val removed = synchronized(lock) {
            val taps = loadTaps()
            // Used as a second matching key when no tap matched on the route digest.
            val matchKey = RouteUtils.matchStableKey(payload)
            val now = System.currentTimeMillis()
            val nonceRemoval = PendingRows.removeMatching(
                taps,
                nonce,
                campaignKey,
                routeDigest,
                now
            )
            // A pair whose first is the remaining taps and whose second tells whether a row was
            // removed; the fallback runs only when the digest found nothing and a stable key
            // exists.
            val removal = if (nonceRemoval.second || matchKey == null) nonceRemoval else {
                PendingRows.removeMatching(
                    nonceRemoval.first,
                    nonce,
                    campaignKey,
                    matchKey,
                    now
                )
            }
            // The commit is tried only when something was removed, and the event is recorded only
            // if that commit succeeded.
            removal.second && SessionStore.putAndCommit(KEY_TAPS, serializeTaps(removal.first))
        }
        if (removed) recordEvent(campaignKey, "opened")
    }
    /**
     * Queues a campaign event at most once per key and type within the retention window, using the
     * seen history and the current queue.
     */
    fun recordEvent(campaignKey: String, eventType: String) {
        if (!campaignKey.matches(campaignKeyPattern)) return
        synchronized(lock) {
            val now = System.currentTimeMillis()
            val existing = runCatching {
                JSONArray(SessionStore.sp.getString(KEY_OBSERVED, null).orEmpty().ifBlank { "[]" })
            }.getOrDefault(JSONArray())
            // Reads at most MAX_OBSERVED entries and keeps only valid ones younger than
            // RETENTION_MS; unreadable JSON counts as empty.
            val seen = (0 until minOf(existing.length(), MAX_OBSERVED))
                .mapNotNull { existing.optJSONObject(it) }
                .filter { item ->
                    item.optString("app_campaign_key").matches(campaignKeyPattern) &&
                        item.optString("event_type") in setOf(
                            "received",
                            "displayed",
                            "opened"
                        ) &&
                        now - item.optLong("at") in 0..RETENTION_MS
                }
            // An event already seen returns early, so nothing is written and no worker is
            // scheduled.
            if (seen.any {
                    it.optString("app_campaign_key") == campaignKey &&
                        it.optString("event_type") == eventType
                }) {
                return
            }
            val observations = loadObservations().toMutableList()
            // This second check catches an event still queued whose seen entry was dropped, for
            // example after the seen list was trimmed.
            if (observations.none { report ->
                    report.optString("app_campaign_key") == campaignKey &&
                        report.optString("event_type") == eventType
                }) {
                observations += JSONObject()
                    .put("version", 1)
                    .put("kind", "event")
                    .put("app_campaign_key", campaignKey)
                    .put("event_type", eventType)
                    .put("queued_at", now)
                    .put("report_id", newReportId())
            }
            val nextSeen = (seen + JSONObject()
                .put("app_campaign_key", campaignKey)
                .put("event_type", eventType)
                .put("at", now))
                .takeLast(MAX_OBSERVED)
            // Both lists go in one commit so the queue and the seen history change together; on
            // failure nothing is scheduled.
            val saved = SessionStore.commitStrings(mapOf(
                KEY_OBSERVATIONS to JSONArray().apply {
                    observations.takeLast(MAX_OBSERVATIONS)
                        .forEach { put(it) }
                }.toString(),
                KEY_OBSERVED to JSONArray().apply {
                    nextSeen.forEach { put(it) }
                }.toString()
            ))
            if (!saved) return
        }
        scheduleReportWorker()
    }
    fun serializeTaps(entries: List<NotificationTap>): String =
        JSONArray().apply {
            entries.forEach { entry ->
                put(JSONObject()
                    .put("nonce", entry.nonce)
                    .put("campaign", entry.campaign)
                    .put("destination", entry.destination)
                    .put("at", entry.tapTime))
            }
        }.toString()
    /**
     * Reads at most MAX_TAPS entries; missing fields become 0 or empty strings, and a parse
     * failure gives an empty list.
     */
    fun loadTaps(): List<NotificationTap> = runCatching {
        val array = JSONArray(SessionStore.sp.getString(KEY_TAPS, null).orEmpty().ifBlank { "[]" })
        (0 until minOf(array.length(), MAX_TAPS)).mapNotNull { index ->
            array.optJSONObject(index)?.let { item ->
                NotificationTap(
                    tapTime = item.optLong("at"),
                    nonce = item.optString("nonce"),
                    campaign = item.optString("campaign"),
                    destination = item.optString("destination")
                )
            }
        }
    }.getOrDefault(emptyList())
    /**
     * Stores "1" only when both flags are true, then re-reports capability so all_topic_confirmed
     * reflects it.
     */
    fun saveTopicAck(fcm: Boolean, core: Boolean) {
        SessionStore.sp.edit()
            .putString(KEY_TOPIC_ACK, if (fcm && core) "1" else "0")
            .apply()
        reportCapability()
    }
    /** Returns a strictly increasing timestamp-based sequence number stored under [key]. */
    fun nextSequence(key: String): Long {
        // Example: previous 5000 and now 4000 gives 5001; now 6000 gives 6000.
        val now = System.currentTimeMillis()
        val previous = SessionStore.sp.getString(key, null)?.toLongOrNull() ?: 0L
        val next = maxOf(now, previous + 1L)
        SessionStore.sp.edit().putString(key, next.toString()).apply()
        return next
    }
    fun reportFollow(following: Boolean, topicConfirmed: Boolean, workId: String) {
        // workId must be 1 to 190 characters long.
        if (workId.isBlank() || workId.length > 190) return
        synchronized(lock) {
            val payload = JSONObject()
                .put("version", 1)
                .put("kind", "follow")
                .put("report_seq", nextSequence(KEY_FOLLOW_SEQ))
                .put("post_id", workId)
                .put("enabled", following)
                .put("topic_confirmed", topicConfirmed)
            // Replaces any queued follow row for the same post, so only the latest state per post
            // is uploaded.
            appendObservation(payload) {
                it.optString("kind") == "follow" && it.optString("post_id") == workId
            }
        }
        scheduleReportWorker()
    }
    /**
     * Callers hold `lock`, since this reads, edits and rewrites the whole queue.
     */
    fun appendObservation(payload: JSONObject, replace: (JSONObject) -> Boolean) {
        payload.put("report_id", newReportId())
            .put("queued_at", System.currentTimeMillis())
        val next = loadObservations().toMutableList()
        // Runs after report_id and queued_at are set, and the new row is appended after all older
        // rows.
        next.removeAll(replace)
        next += payload
        SessionStore.putAndCommit(
            KEY_OBSERVATIONS,
            JSONArray().apply {
                next.takeLast(MAX_OBSERVATIONS).forEach { put(it) }
            }.toString()
        )
    }
    fun newReportId(): String =
        UUID.randomUUID().toString().replace("-", "")
    fun loadObservations(): List<JSONObject> = runCatching {
        val array = JSONArray(SessionStore.sp.getString(KEY_OBSERVATIONS, null).orEmpty().ifBlank { "[]" })
        val now = System.currentTimeMillis()
        // Keeps only known kinds, and event rows must have a valid key and type; rows with no
        // positive queued_at or older than RETENTION_MS are dropped.
        val valid = (0 until array.length()).mapNotNull(array::optJSONObject).filter { item ->
            val supported = when (item.optString("kind")) {
                "capability", "follow" -> true
                "event" -> item.optString("app_campaign_key").matches(campaignKeyPattern) &&
                    item.optString("event_type") in setOf("received", "displayed", "opened")
                else -> false
            }
            supported && item.optLong("queued_at") > 0L &&
                now - item.optLong("queued_at") < RETENTION_MS
        }.takeLast(MAX_OBSERVATIONS)
        valid.forEach { item ->
            val current = item.optString("report_id")
            // A report_id that is not 32 lowercase hex gets the first 32 hex digits of the row's
            // SHA-256, which stays the same for the same row; it reaches storage only when a
            // caller writes the list back.
            if (!Pattern.compile("[a-f0-9]{32}").matcher(current).matches()) {
                val hash = MessageDigest.getInstance("SHA-256")
                    .digest(item.toString().toByteArray(Charsets.UTF_8))
                    .joinToString("") { "%02x".format(it) }
                item.put("report_id", hash.take(32))
            }
        }
        valid
    }.getOrDefault(emptyList())
    /**
     * Returns true when the queue is empty afterwards, and false when sending is deferred, fails,
     * is rejected or leaves rows queued.
     */
    suspend fun sendPendingReports(): Boolean = reportMutex.withLock {
        // The oldest eight valid rows form one batch.
        val reports = synchronized(lock) { loadObservations().take(8) }
        if (reports.isEmpty()) return true
        val retryAt = SessionStore.sp.getString(KEY_RETRY_AT, null)?.toLongOrNull() ?: 0L
        val delaySinceRetry = retryAt - System.currentTimeMillis()
        // A stored retry time between 1 ms and one day ahead skips the send; a time already past
        // or more than a day ahead does not.
        if (delaySinceRetry in 1..ONE_DAY_MS) return false
        val baseUrl = ServerConfigManager.getOriginUrl().removeSuffix("/")
        val installIdentity = SessionStore.getOrCreateInstallIdentity() ?: return false
        // local_fingerprint is removed only from copies, so `reports` keeps it for the capability
        // ack below.
        val onlyReports = JSONArray().apply {
            reports.forEach { item ->
                put(JSONObject(item.toString()).also { it.remove("local_fingerprint") })
            }
        }
        // The batch id depends on the report contents, and the reply must echo it back.
        val batchId = SessionStore.sha256Hex(onlyReports.toString().toByteArray(Charsets.UTF_8)).take(32)
        val body = JSONObject()
            .put("version", 2)
            .put("kind", "batch")
            .put("batch_id", batchId)
            .put("reports", onlyReports)
            .toString()
        // Example: an offset of -2000 makes a local 1,700,000,005,000 ms sign as 1700000003
        // seconds.
        val offset = SessionStore.getString(KEY_ORDER_CLOCK, null)?.toLongOrNull() ?: 0L
        val timestamp = ((System.currentTimeMillis() + offset) / 1000L).toString()
        val nonce = newReportId()
        val bodyHash = SessionStore.sha256Hex(body.toByteArray(Charsets.UTF_8))
        val keyId = installIdentity.keyId
        val installId = SessionStore.getDeviceId()
        val path = "/api/app_notification_receipts.php"
        // Canonical request lines signed with the install key.
        val message = listOf(
            "SD-NOTIFICATION-REPORT-V2",
            baseUrl,
            path,
            bodyHash,
            timestamp,
            nonce,
            keyId,
            installId
        ).joinToString("\n")
        // Without a signature the batch stays queued and the send returns false.
        val signature = SessionStore.signWithInstallKey(message) ?: return false
        // Cancellation is rethrown so the coroutine stops; any other failure leaves the rows
        // queued.
        val response = try {
            ApiClient.postJson(
                baseUrl + path,
                body,
                mapOf(
                    "X-SD-Notification-Key" to keyId,
                    "X-SD-Notification-Ts" to timestamp,
                    "X-SD-Notification-Nonce" to nonce,
                    "X-SD-Notification-Signature" to signature
                )
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return false
        }
        // The reply is discarded if the final origin, the configured origin or the install key
        // changed during the call.
        if (response.finalTrustedOrigin != baseUrl) return false
        if (ServerConfigManager.getOriginUrl().removeSuffix("/") != baseUrl) return false
        if (SessionStore.getOrCreateInstallIdentity()?.keyId != installIdentity.keyId) return false
        val data = runCatching { JSONObject(response.body) }.getOrNull() ?: return false
        val serverSeconds = data.optLong("server_time")
        // The clock offset is updated only from server times inside this fixed range.
        if (serverSeconds in 1577836800..4102444800) {
            SessionStore.sp.edit()
                .putString(KEY_ORDER_CLOCK, (serverSeconds * 1000L - System.currentTimeMillis()).toString())
                .apply()
        }
        if (response.code in setOf(429, 503)) {
            val raw = response.retryAfter?.toLongOrNull()
            // Retry-After below 30 becomes 30 and above 86400 becomes 86400; a missing or
            // non-numeric value gives 60 seconds.
            val waitSeconds = raw?.coerceIn(30L, 86400L) ?: 60L
            SessionStore.sp.edit()
                .putString(KEY_RETRY_AT, (waitSeconds * 1000L + System.currentTimeMillis()).toString())
                .apply()
        }
        // Status 429 and 503 have already set the retry time above before this check rejects them.
        if (!response.ok || data.opt("success") != true ||
            data.optInt("version") != 2 || data.optString("batch_id") != batchId) return false
        val results = data.optJSONArray("results") ?: return false
        if (results.length() != reports.size) return false
        // Every result must name a report_id from this batch exactly once and carry a Boolean
        // "complete", or the whole reply is ignored.
        val submitted = reports.map { it.optString("report_id") }.toSet()
        val seen = hashSetOf<String>()
        val finished = hashSetOf<String>()
        for (index in 0 until results.length()) {
            val result = results.optJSONObject(index) ?: return false
            val key = result.optString("report_id")
            if (key !in submitted || !seen.add(key) || result.opt("complete") !is Boolean) return false
            if (result.opt("complete") != true) continue
            // A row is finished when it succeeded or got a status of 400, 403, 404 or 422;
            // complete rows with other statuses stay queued.
            val statusOk = result.optInt("status") == 200 && result.opt("success") == true
            if (statusOk || result.optInt("status") in setOf(400, 403, 404, 422)) finished += key
        }
        return synchronized(lock) {
            // The queue is reloaded under the lock, so rows added during the send are kept.
            val remaining = loadObservations().filterNot { it.optString("report_id") in finished }
            val edits = linkedMapOf(KEY_OBSERVATIONS to JSONArray().apply {
                remaining.forEach { put(it) }
            }.toString())
            // The last finished capability row in the batch becomes the acknowledged fingerprint
            // that reportCapability compares against.
            reports.lastOrNull { item ->
                item.optString("kind") == "capability" && item.optString("report_id") in finished
            }?.let { item ->
                edits[KEY_CAP_ACK] = item.optString("local_fingerprint")
                edits[KEY_CAP_ACK_AT] = System.currentTimeMillis().toString()
            }
            val committed = SessionStore.commitStrings(edits)
            if (!committed) return@synchronized false
            // True only when nothing is left to send.
            remaining.isEmpty()
        }
    }
}
/**
 * Absolute time in milliseconds before which sendPendingReports skips sending.
 */
private const val KEY_RETRY_AT = "app_push_report_retry_at_v2"
