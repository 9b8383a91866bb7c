/*
 * Two runnables, by kind:
 * 0 runs one request from the companion page on the UI thread (CompanionJsBridge.request posts it):
 * a request arriving while the bridge is not ready, or whose id is still pending, is dropped;
 * otherwise its id is marked pending and NativeCommandHandler answers it on the activity's
 * lifecycle scope (its handle removes the id again).
 * 1 resolves a YouTube ad off the main thread (PlayerDialog starts it on a Thread): the page URL goes
 * to the extractor (LoadThread.resolve) and its best source plays in the ad's player view, muted
 * when the ad says so; a dialog released meanwhile ignores it, and no source shows the page in the
 * web view instead.
 * 5 and 6 are the download gate's series-ad tasks (PlaybackCallbacks posts them): 5, an ad closed
 * before its reward, gives the ad button back with the count so far; 6, an ad about to show, takes
 * back the gate's pending timeout and hides its loading indicator.
 */
package app.comments

import android.app.Activity
import android.os.Handler
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import app.ads.Ad
import app.databinding.ConstraintBinding
import app.detail.LoadThread
import app.voice.CompanionJsBridge
import app.voice.NativeCommandHandler
import com.garvenix.orgs.ui.companion.SahrawyActivity
import kotlinx.coroutines.launch
import app.databinding.SettingsBinding
import app.download2.DownloadDialogs
import app.download2.nameLabel
import app.download2.notificationsSwitch
import kotlin.jvm.internal.Ref

class PlayerRunnable private constructor(
    val kind: Int,
    val owner: Any,
    val requestId: String,
    val target: Any,
    val payload: Any,
    val method: String,
) : Runnable {
    constructor(owner: CompanionJsBridge, requestId: String, activity: SahrawyActivity, payload: String, method: String) :
        this(0, owner, requestId, activity, payload, method)

    constructor(owner: PlayerDialog, videoId: String, binding: ConstraintBinding, ad: Ad, pageUrl: String) :
        this(1, owner, videoId, binding, ad, pageUrl)

    // The download gate's series-ad tasks (app/download2/PlaybackCallbacks builds them).
    private var gateRefs: Array<Any> = emptyArray()

    constructor(cancelled: Ref.BooleanRef, activity: Activity, views: SettingsBinding, position: Ref.IntRef, total: Ref.IntRef, kind: Int) :
        this(kind, cancelled, "", activity, views, "") { gateRefs = arrayOf(position, total) }

    constructor(cancelled: Ref.BooleanRef, job: Ref.ObjectRef<*>, loading: Ref.BooleanRef, handler: Handler, views: SettingsBinding, kind: Int) :
        this(kind, cancelled, "", handler, views, "") { gateRefs = arrayOf(job, loading) }

    private fun runGateTask() {
        if ((owner as Ref.BooleanRef).element) return
        val views = payload as SettingsBinding
        DownloadDialogs.setLoadingVisible(views, false)
        if (kind == 6) {
            DownloadDialogs.cancelPendingTimeout(gateRefs[0] as Ref.ObjectRef<*>, gateRefs[1] as Ref.BooleanRef, target as Handler, views)
            return
        }
        val activity = target as Activity
        views.nameLabel.isEnabled = true
        views.nameLabel.alpha = 1f
        views.nameLabel.text = app.ads.AdManager.getConfigValue()
        views.notificationsSwitch.text = activity.getString(com.garvenix.orgs.R.string.ad_progress_state,
            (gateRefs[0] as Ref.IntRef).element, (gateRefs[1] as Ref.IntRef).element)
    }

    override fun run() {
        if (kind >= 5) {
            runGateTask()
            return
        }
        if (kind == 1) {
            loadYoutube()
            return
        }
        val owner = owner as CompanionJsBridge
        val activity = target as SahrawyActivity
        if (!owner.isReady() || !owner.pendingIds.add(requestId)) return
        activity.lifecycleScope.launch {
            NativeCommandHandler(method, payload as String, owner, requestId, activity).handle()
        }
    }

    private fun loadYoutube() {
        val dialog = owner as PlayerDialog
        val binding = target as ConstraintBinding
        val ad = payload as Ad
        val source = LoadThread.resolve(method)
        dialog.mainHandler.post {
            if (dialog.released || dialog.viewBinding !== binding) return@post
            if (source == null) {
                dialog.showWebPage(binding, method)
                return@post
            }
            val built = LoadThread.buildPlayer(dialog.activity, source)
            dialog.player = built
            binding.playerView.visibility = View.VISIBLE
            binding.playerView.setPlayer(built)
            built.volume = if (ad.muted) 0.0f else 1.0f
            dialog.bindPlayer(binding, built, method)
            built.setMediaItem(MediaItem.fromUri(source.url))
            built.prepare()
            built.playWhenReady = true
        }
    }
}
