/*
 * Entry point for playback preparation. start checks the host, replaces any earlier loader for the
 * activity, then wires up the new loader's lifecycle, dialog and coroutine, after which the loader
 * finishes on its own. buildIntent packs the same parameters as extras for the detail screen
 * instead. The registry is shared with PlaybackLoader.release, which clears its slot.
 */
package app.playback

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.garvenix.orgs.data.model.Source
import app.detail.DetailUtils
import kotlinx.coroutines.launch
import widgets.Snackbars
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Starts asynchronous playback preparation from an [AppCompatActivity].
 *
 * At most one preparation is active per activity: starting another cancels and replaces the prior one.
 */
object PlaybackLauncher {
    /**
     * Active preparations keyed weakly on the hosting activity.
     */
    internal val activeLoaders = WeakHashMap<AppCompatActivity, WeakReference<PlaybackLoader>>()

    /**
     * Shows the loader and prepares playback of [postId] (or one of its episodes) in the background.
     */
    fun start(
        activity: AppCompatActivity,
        postId: String,
        episodeId: String,
        title: String,
        image: String,
        startPosition: Int,
        carryOn: Boolean,
        preferQuality: String?,
        sources: List<Source>?,
    ) {
        // A dying host or a blank post id ends the call before any dialog is shown.
        if (activity.isFinishing || activity.isDestroyed) return
        if (postId.isBlank()) return

        // The old loader is cancelled silently before the new one is registered, so its picker is
        // never posted.
        activeLoaders.remove(activity)?.get()?.cancel(notify = false)
        val loader =
            PlaybackLoader(
                activity,
                postId,
                episodeId,
                title,
                image,
                startPosition,
                carryOn,
                preferQuality,
                sources,
            )
        // The map holds its keys and values only weakly; the loader stays reachable through the
        // lifecycle observer and its running job.
        activeLoaders[activity] = WeakReference(loader)
        activity.lifecycle.addObserver(loader)
        // Dismissing the loader dialog cancels with notify, so a picker is posted for whatever
        // sources are already known.
        loader.dialog.onCancel = { loader.cancel(notify = true) }
        val view = activity.findViewById<View>(android.R.id.content)
        Snackbars.dismiss(view)
        loader.dialog.show("")
        // PrepareCoroutine loads the post, prepares a server's player and opens the player screen
        // with it; a failed load ends in onFailed (showError), no ready server in onPrepared's picker.
        loader.job = loader.scope.launch {
            try {
                loader.PrepareCoroutine(this)
            } catch (e: PlaybackPreparationException) {
                loader.onFailed(e)
            }
        }
    }

    /**
     * Builds an intent that opens the detail screen and asks it to prepare playback.
     */
    fun buildIntent(
        context: Context,
        postId: String,
        episodeId: String,
        title: String,
        image: String,
        startPosition: Int,
        carryOn: Boolean,
        preferQuality: String,
    ): Intent =
        DetailUtils.detailIntent(context, postId, title, null, image, null).apply {

            // Title and image travel through newIntent; the remaining start parameters become
            // extras, and no sources are carried.
            putExtra("prepare_playback", true)
            putExtra("prepare_episode", episodeId)
            putExtra("prepare_start", startPosition)
            putExtra("prepare_carry_on", carryOn)
            putExtra("prepare_quality", preferQuality)
        }
}
