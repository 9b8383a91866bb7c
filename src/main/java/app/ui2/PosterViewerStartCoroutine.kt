/*
 * Binds the started-state work to the activity lifecycle; the call suspends until the lifecycle is
 * destroyed, so launch it in its own coroutine.
 */
package app.ui2

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.garvenix.orgs.ui.common.PosterViewerActivity

/**
 * Restarts the started-state work every time the activity reaches STARTED and cancels it when it
 * drops below that state.
 */
internal suspend fun PosterViewerActivity.startCoroutine() {
    repeatOnLifecycle(Lifecycle.State.STARTED) { LoadExportCoroutine(this@startCoroutine).run() }
}
