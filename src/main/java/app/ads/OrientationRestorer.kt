/*
 * Clears the active-playback orientation lock and puts the activity back to the orientation it had
 * before playback.
 */
package app.ads

import android.content.pm.ActivityInfo
import app.jobs.BaseActivity
import com.garvenix.orgs.ui.player.PlayerActivity
import kotlin.jvm.internal.Ref

fun restoreOrientationIfNeeded(
    host: BaseActivity,
    activePlaybackOrientationLocked: Ref.BooleanRef,
    prePlaybackOrientation: Int,
) {
    // The flag is cleared before the other checks, so a restore is tried at most once per lock.
    // The orientation is only restored if it is still sensor-landscape, which leaves any
    // orientation set elsewhere untouched. A failure is swallowed by runCatching.
    if (activePlaybackOrientationLocked.element) {
        activePlaybackOrientationLocked.element = false
        if (!host.isFinishing && !host.isDestroyed &&
            host.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        ) {
            runCatching { host.requestedOrientation = prePlaybackOrientation }
        }
    }
}

/**
 * Same logic as the BaseActivity overload, for a PlayerActivity host.
 */
fun restoreOrientationIfNeeded(
    host: PlayerActivity,
    activePlaybackOrientationLocked: Ref.BooleanRef,
    prePlaybackOrientation: Int,
) {
    if (activePlaybackOrientationLocked.element) {
        activePlaybackOrientationLocked.element = false
        if (!host.isFinishing && !host.isDestroyed &&
            host.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        ) {
            runCatching { host.requestedOrientation = prePlaybackOrientation }
        }
    }
}

/** The restore above as the callback a playback stop or an update runs before going on. */
class OrientationRestorer private constructor(private val restore: () -> Unit) : () -> Unit {
    constructor(host: BaseActivity, activePlaybackOrientationLocked: Ref.BooleanRef, prePlaybackOrientation: Int) :
        this({ restoreOrientationIfNeeded(host, activePlaybackOrientationLocked, prePlaybackOrientation) })

    constructor(host: PlayerActivity, activePlaybackOrientationLocked: Ref.BooleanRef, prePlaybackOrientation: Int) :
        this({ restoreOrientationIfNeeded(host, activePlaybackOrientationLocked, prePlaybackOrientation) })

    override fun invoke() = restore()
}
