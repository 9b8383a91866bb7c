/*
 * Decides whether the app may write to shared storage, and asks for WRITE_EXTERNAL_STORAGE through
 * a tagged PermissionFragment only when needed. The early checks answer without suspending.
 * Otherwise the caller's continuation joins the fragment's pendingContinuations, and a failed add
 * completes them with false.
 */
package app.download2

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

internal class GalleryPermissionCheck(private val activity: AppCompatActivity) {
    suspend fun check(): Boolean {
        // Only API 23 through 28 need a runtime request: below 23 the permission is granted at
        // install, and from 29 scoped storage applies, so for example API 30 returns true at once.
        if (Build.VERSION.SDK_INT !in 23 until 29) return true
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED) return true
        // A finishing activity, one not yet started, or one whose state is saved cannot commit a
        // fragment, so the answer is false rather than a suspension.
        if (activity.isDestroyed || activity.isFinishing ||
            !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) ||
            activity.supportFragmentManager.isStateSaved) return false
        return suspendCancellableCoroutine { cont ->
            val fm = activity.supportFragmentManager
            val fragment = (fm.findFragmentByTag("sd_download_gallery_permission") as? PermissionFragment) ?: PermissionFragment()
            // If resultPending is already set, a new caller gets false immediately instead of
            // queuing.
            if (fragment.resultPending) {
                cont.resume(false)
            } else {
                fragment.pendingContinuations += cont
                cont.invokeOnCancellation { fragment.pendingContinuations -= cont }
            }
            if (!fragment.isAdded) {
                val added = runCatching {
                    fm.beginTransaction().add(fragment, "sd_download_gallery_permission").commit()
                }
                if (added.isFailure) fragment.completePending(false)
            }
        }
    }
}
