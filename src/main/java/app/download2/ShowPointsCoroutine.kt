/*
 * Spends download points on the IO dispatcher, then resumes on the caller's dispatcher to
 * re-enable the version label and report the result. On success it reads the scoped unlock-expiry
 * string from SessionStore and turns it into an HH:mm time for the toast. It then hands the
 * pending unlock to DownloadDialogs.finishUnlock with success set to true. On failure it shows how
 * many points are needed.
 */
package app.download2

import android.app.Activity
import android.os.Handler
import app.auth.PlaybackTracker
import app.artwork.ViewUtils
import app.databinding.SettingsBinding
import app.library.SessionStore
import app.ui.dialog.ActionSheetDialog
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.Repo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun showPointsCoroutine(
    airUnlockInFlight: Ref.BooleanRef,
    activity: Activity,
    b: SettingsBinding,
    activity2: Activity,
    pending: Ref.ObjectRef<Any>,
    mainHandler: Handler,
    videoUrl: String,
    repo: ActionSheetDialog,
    unlockTokenPointsRepo: PlaybackTracker
) {
    val res: Repo.SpendResult = withContext(Dispatchers.IO) {
        RemoteRepository.spendPoints("download", UUID.randomUUID().toString())
    }
    // Returns without touching the UI when the flag is set or the activity is finishing or
    // destroyed. In those cases the label stays disabled.
    if (airUnlockInFlight.element) return
    if (activity.isFinishing || activity.isDestroyed) return
    b.versionLabel.isEnabled = true
    b.versionLabel.alpha = 1f
    if (res.ok) {
        var timeStr = ""
        val until = SessionStore.getString(SessionStore.accountKey("points_download_until"), "") ?: ""
        if (!until.isBlank()) {
            var stamp = until.trim()
            // a trailing "Z" marks a UTC timestamp
            val utc = stamp.endsWith("Z", ignoreCase = true)
            if (utc) {
                stamp = stamp.dropLast(1)
            }
            // A dot means fractional seconds, so only the .SSS patterns are tried. Each list tries
            // the space-separated form before the form with 'T'.
            val dateFormats = if (stamp.contains('.')) {
                listOf("yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss.SSS")
            } else {
                listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss")
            }
            var millis: Long? = null
            for (pattern in dateFormats) {
                val parsed = runCatching {
                    SimpleDateFormat(pattern, Locale.US).apply {
                        // Strict parsing rejects out-of-range fields instead of rolling them over.
                        // A failed parse throws, runCatching turns the failure into null, and the
                        // loop moves on to the next pattern.
                        isLenient = false
                        timeZone = if (utc) TimeZone.getTimeZone("UTC") else TimeZone.getDefault()
                    }.parse(stamp)?.time
                }.getOrNull()
                if (parsed != null) {
                    millis = parsed
                    break
                }
            }
            val unlockedUntil = millis
            if (unlockedUntil != null) {
                // If no pattern matched, timeStr stays empty and the toast is formatted with an
                // empty time.
                timeStr = runCatching {
                    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(unlockedUntil))
                }.getOrDefault("")
            }
        }
        ViewUtils.showToast(activity, activity.getString(R.string.points_download_unlocked, timeStr))
        DownloadDialogs.finishUnlock(airUnlockInFlight, activity2, pending, mainHandler, videoUrl, repo, unlockTokenPointsRepo, true)
    } else {
        ViewUtils.showToast(activity, activity.getString(R.string.points_unlock_need_download, res.needed))
    }
}
