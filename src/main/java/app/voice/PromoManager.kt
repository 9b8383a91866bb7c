/*
 * Picks one companion campaign for the current owner and screen, claims it from the server, shows
 * it in an ArtDialog, and flushes buffered delivery events. checkAndShow first flushes through
 * sendDeliveries, then stops early on suppression, the shared retry backoff or a full outbox. It
 * filters the fetched campaigns through isEligible and per-key counters kept in prefs. The chosen
 * campaign is recorded by executeAction, claimed, verified and shown, and any delivery that is
 * abandoned is cleared through sendEvent. After each suspension the owner, the diagnostics key and
 * foreground state are checked again, and the run stops if they have changed.
 */
package app.voice

import app.ads.SessionRegistry
import app.companion.CompanionCampaign
import app.companion.CompanionConfigLoader
import app.companion.CompanionParser
import app.companion.OutboxStore
import app.companion.SessionTracker
import app.diagnostics.Diagnostics
import app.diagnostics.SwitchTask
import com.garvenix.orgs.ui.MainActivity
import org.json.JSONObject
import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class PromoManager(internal val activity: MainActivity) {
    private var job: Job? = null
    internal var dialog: ArtDialog? = null
    /**
     * Elapsed-realtime mark before which sendDeliveries does nothing; it is set 15 s ahead on each
     * pass and reset to 0 after a successful show.
     */
    internal var lastSendTime = 0L
    internal val store = OutboxStore(activity)
    internal var currentOwner = ""
    /** Failures of RenderRetryLoop's checks: only the first is reported, and any slows the loop. */
    internal var counter = 0

    private var lastScreen = ""
    /**
     * Time the current screen was entered, which the "screen" trigger measures from.
     */
    private var lastScreenTime = SystemClock.elapsedRealtime()

    suspend fun checkAndShow() {
        val (owner, diagKey) = OutboxStore.getUserKey() to Diagnostics.currentOwnerKey
        sendDeliveries(owner, diagKey)
        if (withContext(Dispatchers.IO) { hasCancelEvent(this@PromoManager, owner) }) return
        if (SystemClock.elapsedRealtime() < retryAfter) return
        val buffered = synchronized(OutboxStore.lock) { store.loadOutbox().length() }
        // An outbox holding 31 or more buffered entries blocks any new campaign.
        if (buffered >= 31) return
        val screen = activity.currentScreen()
        if (screen != lastScreen) { lastScreen = screen; lastScreenTime = SystemClock.elapsedRealtime() }
        val campaigns = CompanionConfigLoader.fetchCampaigns()
        // Fetching campaigns may suspend, so the owner and foreground state are checked again
        // before using them.
        if (owner != OutboxStore.getUserKey() || !activity.isInForeground()) return
        val serverNowMillis = SessionRegistry.serverTimeMillis()
        val elapsedNow = SystemClock.elapsedRealtime()
        val current = withContext(Dispatchers.IO) { store.loadPending() }
        // A pending delivery from an earlier run stays only while its campaign, epoch, screen and
        // visit all still match; otherwise it is cleared and this call ends without choosing
        // another.
        if (current != null && current.optString("owner") == owner) {
            val active = campaigns.find { it.id == current.optString("id") && it.epoch == current.optInt("epoch") }
            if (active == null || !isEligible(screen, elapsedNow, this, serverNowMillis, owner, active) || current.optString("screen") != screen || current.optString("visit") != SessionTracker.sessionId) {
                sendEvent(owner, current)
                return
            }
        }
        val eligible = ArrayList<CompanionCampaign>()
        for (it in campaigns) {
            if (!isEligible(screen, elapsedNow, this, serverNowMillis, owner, it)) continue
            val key = OutboxStore.buildKey(it, owner, serverNowMillis)
            val p = store.prefs
            // Counters are keyed by the value from buildKey, so the limit applies per owner,
            // campaign and server time as that key encodes them.
            if (p.getInt("count:$key", 0) >= it.limit) continue
            if (p.getBoolean("stopped:$owner:${it.id}:${it.epoch}", false)) continue
            val denied = try {
                store.prefs.getLong("denied:$key:${it.revision}", 0L)
            } catch (_: Throwable) { 0L }
            // A denial stored for this key and revision blocks the campaign until its stored time
            // passes.
            if (denied > serverNowMillis) continue
            eligible.add(it)
        }
        // Prefers the campaign matching this owner's pending delivery, then the first eligible
        // one; with none eligible the call returns.
        val selected = current?.takeIf { it.optString("owner") == owner }?.let { p -> eligible.find { it.id == p.optString("id") } } ?: eligible.firstOrNull() ?: return
        val appContext = activity.applicationContext
        val assets = withContext(Dispatchers.IO) { loadIcons(appContext) }
        if (owner != OutboxStore.getUserKey() || !activity.isInForeground()) return
        val delivery = withContext(Dispatchers.IO) { PendingSaver(this@PromoManager, selected, owner, screen, serverNowMillis)() }
        // The claim body is a copy with owner and key removed, so the stored delivery keeps them.
        val body = JSONObject(delivery.toString()).apply {
            remove("owner")
            remove("key")
        }
        val response = CompanionConfigLoader.postAction("claim", body, diagKey)
        if (owner != OutboxStore.getUserKey() || diagKey != Diagnostics.currentOwnerKey) return
        // Any non-200 reply sets a 30 s backoff in the companion object, shared by every instance.
        if (response.code != 200) {
            retryAfter = SystemClock.elapsedRealtime() + 30_000
            return
        }
        val claim = JSONObject(response.body)
        if (!claim.optBoolean("success")) return
        if (!claim.optBoolean("allowed")) {
            withContext(Dispatchers.IO) { markDenied(this@PromoManager, selected, owner, serverNowMillis, delivery) }
            return
        }
        val confirmed = CompanionParser.parse(claim.getJSONObject("campaign"))
        // The server must echo the same id, epoch and delivery id; otherwise error() throws
        // IllegalStateException.
        if (confirmed.id != selected.id || confirmed.epoch != selected.epoch || claim.optString("delivery") != delivery.getString("delivery")) error("Check failed.")
        // Conditions are checked again after the claim round trip, still using the times captured
        // before it.
        if (!activity.isInForeground() || activity.currentScreen() != screen || !isEligible(screen, elapsedNow, this, serverNowMillis, owner, confirmed)) {
            sendEvent(owner, delivery)
            return
        }
        // The callback is built before the dialog exists, so it gets the dialog through this
        // holder.
        val dialogHolder = Ref.ObjectRef<ArtDialog>()
        val openedDialog = ArtDialog(
            activity, confirmed, assets,
            campaignActionCallback(this, owner, dialogHolder, diagKey, confirmed, delivery),
            SwitchTask(14, this)
        )
        dialogHolder.element = openedDialog
        try {
            currentOwner = owner
            dialog = openedDialog
            openedDialog.show()
            // Recording the shown key makes the "open" trigger fire at most once per session,
            // owner, campaign and epoch.
            shownKeys.add("${SessionTracker.sessionId}:$owner:${confirmed.id}:${confirmed.epoch}")
            // NonCancellable lets the persistence step finish even if the caller is cancelled
            // after the dialog is shown.
            val saved = withContext(NonCancellable + Dispatchers.IO) { DeliveryMarker(this@PromoManager, owner, delivery)() }
            if (saved) {
                // Past 300 entries the whole set is cleared, not trimmed.
                if (shownKeys.size > 300) shownKeys.removeAll { true }
                // Zeroing the throttle makes the next sendDeliveries call run at once.
                lastSendTime = 0L
                sendDeliveries(owner, diagKey)
            } else {
                dialogHolder.element.dismiss()
                sendEvent(owner, delivery)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            dialogHolder.element.dismiss()
            sendEvent(owner, delivery)
            throw e
        }
    }

    /**
     * With delay 5, "open" matches from 5000 to 65000 ms after session start, "browse" from 5000
     * ms on, and "screen" 5000 ms after the screen changed. A scheduled window covers start up to,
     * but not including, end.
     */
    private fun isEligible(screen: String, elapsedNow: Long, promo: PromoManager, serverNowMillis: Long, owner: String, c: CompanionCampaign): Boolean {
        val elapsed = elapsedNow - SessionTracker.sessionStartTime
        val screenElapsed = elapsedNow - promo.lastScreenTime
        val alreadyShown = shownKeys.contains("${SessionTracker.sessionId}:$owner:${c.id}:${c.epoch}")
        return screen in CompanionParser.screenNames && (c.screen == "all" || c.screen == screen) && (!c.scheduled || (c.start > 0 && c.end > c.start && serverNowMillis >= c.start && serverNowMillis < c.end)) && when (c.trigger) {
            "open" -> !alreadyShown && elapsed >= c.delay * 1000L && elapsed <= c.delay * 1000L + 60_000
            "browse" -> elapsed >= c.delay * 1000L
            "screen" -> screenElapsed >= c.delay * 1000L
            else -> false
        }
    }

    private suspend fun sendEvent(owner: String, delivery: JSONObject) {
        // NonCancellable keeps the clear from being lost to cancellation.
        withContext(NonCancellable + Dispatchers.IO) { clearOutbox(this@PromoManager, owner, delivery) }
    }

    internal suspend fun sendDeliveries(owner: String, diagKey: String) {
        val now = SystemClock.elapsedRealtime()
        // With now 100000, the mark becomes 115000, so a call at 110000 returns here.
        if (now < lastSendTime) return
        lastSendTime = now + 15_000
        val deliveries = withContext(Dispatchers.IO) { store.getOutboxFor(owner) }
        for (delivery in deliveries) {
            // Stops mid-batch if the owner or diagnostics key changed while posting.
            if (OutboxStore.getUserKey() != owner || diagKey != Diagnostics.currentOwnerKey) return
            val body = JSONObject().put("delivery", delivery.getString("delivery"))
            if (delivery.has("button")) body.put("button", delivery.getInt("button"))
            val action = delivery.getString("event")
            val response = CompanionConfigLoader.postAction(action, body, diagKey)
            val accepted = response.code == 200 && runCatching {
                JSONObject(response.body).let { it.optBoolean("success") && it.optBoolean("accepted") }
            }.getOrDefault(false)
            // Rejected client-side errors are dropped like accepted ones; anything else is retried later
            if (!accepted && response.code !in listOf(400, 403, 404)) return
            withContext(Dispatchers.IO) { OutboxRemover(this@PromoManager, delivery)() }
        }
    }

    /**
     * Values here are shared by every PromoManager instance.
     */
    companion object {
        val renderLock = Mutex()
        var retryAfter = 0L
        private val shownKeys = HashSet<String>()
    }
}
