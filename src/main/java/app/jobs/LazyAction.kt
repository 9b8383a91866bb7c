/*
 * Bundles several small deferred actions into one callable, chosen by the integer kind. The
 * target, value and data slots are untyped and cast per kind, so a caller must supply exactly the
 * types its kind expects, or invoke throws ClassCastException. The kinds cover an intent check
 * tied to a stored user id, sizing a bottom sheet, opening a genre section, one-shot cancellation,
 * opening a download sheet, running a DNS-over-HTTPS call, switching the player's source, and
 * recording resume info.
 */
package app.jobs

import android.content.Intent
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import app.diagnostics.CallbackDispatcher
import app.download2.CancelAction
import app.download2.DownloadSheetController
import app.library.HistorySync
import app.library.PrefsWriter
import app.library.SessionStore
import app.playback.PlaybackSession
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Episode
import com.garvenix.orgs.data.model.Genre
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.data.model.Season
import com.garvenix.orgs.data.model.Source
import com.garvenix.orgs.data.remote.DnsFailureException
import com.garvenix.orgs.data.remote.DnsOverHttpsResolver
import com.garvenix.orgs.ui.MainActivity
import com.garvenix.orgs.ui.catalog.SectionActivity
import com.garvenix.orgs.ui.detail.DetailActivity
import com.garvenix.orgs.ui.player.PlayerActivity
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.HttpUrl

class LazyAction private constructor(
    private val kind: Int,
    private val target: Any,
    private val value: Any,
    private val data: Any,
) : () -> Any? {
    /**
     * This overload takes String data and forwards unchanged to the primary constructor.
     */
    constructor(kind: Int, target: Any, value: Any, data: String) : this(kind, target, value, data as Any)

    /**
     * This overload takes data first and only reorders the arguments into the primary order.
     */
    constructor(data: Any, target: Any, value: Any, kind: Int) : this(kind, target, value, data)

    override fun invoke(): Any? = when (kind) {
        // The result is true only when shouldHandleIntent accepts the intent and the stored
        // user_id equals the bound id. An empty bound id skips that comparison.
        0 -> (target as MainActivity).shouldHandleIntent(value as Intent) && run {
            val expectedUserId = data as String
            if (expectedUserId.isEmpty()) return@run true
            val expected = SessionStore.sp.getString("user_id", "").orEmpty()
            expectedUserId == expected
        }
        1 -> (data as BottomSheetDialog).let { dialog ->
            if (dialog.isShowing) {
                val activityHost = target as AppCompatActivity
                val rect = Rect()
                val window = activityHost.getWindow()
                window.getDecorView().getWindowVisibleDisplayFrame(rect)
                // The visible frame excludes system bars and the keyboard. A zero-sized frame
                // falls back to the full display metrics.
                val screenWidth = rect.width().takeIf { it > 0 }?: activityHost.getResources().displayMetrics.widthPixels
                val screenHeight = rect.height().takeIf { it > 0 }?: activityHost.getResources().displayMetrics.heightPixels
                // Height is capped at 82% of the visible height; for example, 2000 px gives a
                // maxHeight of 1640.
                val maxHeight = (screenHeight * 0.82f).toInt()
                val widthSpec = View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY)
                val heightSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST)
                val content = value as LinearLayout
                // Exact width with an AT_MOST height makes measuredHeight the content's natural
                // height, bounded by the cap.
                content.measure(widthSpec, heightSpec)
                val headerCell = dialog.findViewById<FrameLayout>(R.id.bs_header_view)
                headerCell?.let {
                    val layoutParams = it.getLayoutParams()
                    val desiredHeight = content.measuredHeight
                    // The header cell takes the content height clamped to the cap; content
                    // measuring 1200 against a cap of 1640 stays 1200.
                    layoutParams.height = if (desiredHeight > maxHeight) maxHeight else desiredHeight
                    it.setLayoutParams(layoutParams)
                }
                // The behavior limits keep the sheet within the same width and the capped height.
                dialog.behavior.maxWidth = screenWidth
                dialog.behavior.maxHeight = maxHeight
            }
            Unit
        }
        2 -> (target as DetailActivity).let { controller ->
            val genre = value as Genre
            val sectionTitle = genre.title
            val kindLabel = data as String
            val genreId = genre.id.toString()
            controller.startActivity(Intent( controller, (SectionActivity::class.java)).putExtra("title", sectionTitle).putExtra("kind", kindLabel).putExtra("genre", genreId).putExtra("order", "created"))
        }
        // A set data flag disables the action. The target flag makes CancelAction run at most
        // once, and it is set before invoking so a re-entrant call does not repeat the cancel.
        3 -> (data as Ref.BooleanRef).let { idempotentDispose ->
            if (!idempotentDispose.element) {
            val callback = target as Ref.BooleanRef
            if (!callback.element) {
                callback.element = true
                (value as CancelAction).invoke()
            }
            }
            Unit
        }
        4 -> (data as Ref.BooleanRef).let { idempotentDispose ->
            if (!idempotentDispose.element) {
            val callback = target as Ref.BooleanRef
            if (!callback.element) {
                callback.element = true
                (value as CancelAction).invoke()
            }
            }
            Unit
        }
        5 -> (data as AppCompatActivity).let { activityHost ->
            val dispatcher = CallbackDispatcher(19, activityHost)
            val serverSources = value as ArrayList<Source>
            val item = target as Poster
            // Builds a download sheet for the poster with the given server sources and shows it
            // right away.
            DownloadSheetController(activityHost, item, serverSources, null, 0, 0) { dispatcher(it) }.showServerPicker()
            Unit
        }
        6 -> (value as HttpUrl).let { url ->
            val originalName = data as String
            // execute() blocks the calling thread, so this kind must run off the main thread. The
            // result is null for a non-200 status, for a final URL that differs from the requested
            // one, or for a missing body.
            val asciiName = (target as Call).execute().use { response ->
                if (response.code != 200 || response.request.url != url) return@use null
                val body = response.body?: return@use null
                val body8 = body.source()
                // Only bodies shorter than 16385 bytes are parsed.
                if (body8.request(16385L)) return@use null
                // Reading the whole body is bounded by the size check above.
                val wire = body8.readUtf8()
                // A negative answer throws DnsFailureException instead of returning null, which
                // keeps it distinct from an unusable response.
                if (DnsOverHttpsResolver.isNegativeAnswer(originalName, wire)) throw DnsFailureException()
                DnsOverHttpsResolver.parseAnswer(originalName, wire)
            }
            asciiName
        }
        // This acts only while the player is fullscreen and its currentItem is this exact session
        // object, by identity.
        7 -> (data as PlayerActivity).let { designated ->
            if (!designated.isFullscreenActive()) Unit
            else if (designated.currentItem !== target) Unit
            else {
            val session = target as PlaybackSession
            val chosen = value as Source
            val sources = designated.sourceList
            // The chosen source is matched by identity first. Failing that, it matches by target
            // reference when the chosen target's kind is "match", otherwise by url, type and
            // quality together.
            val bySourceFingerprint = sources.indexOfFirst { (it === chosen) }.takeIf { it >= 0 }
                ?: sources.indexOfFirst { s ->
                    val chosenTarget = chosen.devicePlaybackTarget
                    if (chosenTarget != null && chosenTarget.kind == "match") {
                        val candidateTarget = s.devicePlaybackTarget
                        candidateTarget != null && chosenTarget.matchesReference(candidateTarget)
                    }
                    else s.url == chosen.url && s.type == chosen.type && s.quality == chosen.quality
                }
            when {
                bySourceFingerprint < 0 -> Unit
                // Picking the source that is already playing, with an active controller, does
                // nothing.
                bySourceFingerprint == designated.currentSourceIndex && session.playbackController?.isActive() == true -> Unit
                else -> {
                    // The choice is remembered under the session key and progress is reset before
                    // playback restarts at the new index.
                    session.playbackController?.rememberSource(session.currentKey, chosen.devicePlaybackTarget)
                    session.progress.reset()
                    designated.playSourceAt(bySourceFingerprint, false)
                }
            }
            }
            Unit
        }
        else -> (data as PlayerActivity).let { playerContext ->
            val key = playerContext.postId
            // The post id is written under HistorySync.lock, and only when resume is enabled for
            // the current profile, using a profile-scoped key.
            synchronized(HistorySync.lock) {
                if (HistorySync.readPolicy(HistorySync.currentSession()).enabled) {
                    SessionStore.sp.edit().putString(SessionStore.accountKey("resume_post_id"), key).apply()
                }
            }
            val episode = target as Episode
            // Two updates follow: the episode id tagged 0, then a display label tagged 1. For
            // example, "Season 1" and "Ep 3" give "Season 1 · Ep 3".
            HistorySync.runIfEnabled(PrefsWriter(episode.id, 0))
            val label = (value as Season).title + " \u00b7 " + episode.title
            HistorySync.runIfEnabled(PrefsWriter(label, 1))
            Unit
        }
    }
}
