/*
 * Forwards the full-screen events of one ad to both an AdEventTracker and an AdEvent listener.
 * Shown maps to onAdOpened, a show failure to onAdFailed, and dismissal to onAdClosed. In every
 * branch the tracker is updated before the listener is told.
 */
package app.ads

import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.AdError
import app.playback.AdEvent

class AdEventCallback2(
    private val tracker: AdEventTracker,
    private val listener: AdEvent,
    private val variant: Int,
) : FullScreenContentCallback() {
    // Both variants handle the callback the same way.
    override fun onAdShowedFullScreenContent() {
        when (variant) {
            0 -> {
                tracker.reportShown()
                listener.onAdOpened()
            }
            else -> {
                tracker.reportShown()
                listener.onAdOpened()
            }
        }
    }

    override fun onAdFailedToShowFullScreenContent(error: AdError) {
        when (variant) {
            0 -> {
                // isLoadFailure = false marks this error as a show failure, not a load failure.
                tracker.reportFailure(error.domain, error.code, isLoadFailure = false)
                listener.onAdFailed()
            }
            else -> {
                tracker.reportFailure(error.domain, error.code, isLoadFailure = false)
                listener.onAdFailed()
            }
        }
    }

    override fun onAdDismissedFullScreenContent() {
        when (variant) {
            0 -> {
                // The tracker's dismiss runs before onAdClosed.
                tracker.dismiss()
                listener.onAdClosed()
            }
            else -> {
                tracker.dismiss()
                listener.onAdClosed()
            }
        }
    }
}
