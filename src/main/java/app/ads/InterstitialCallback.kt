/*
 * Reports one interstitial to an optional listener and finishes it through one of two lambdas: a
 * runs onCompleted and c runs onFailed.
 */
package app.ads

import java.util.concurrent.atomic.AtomicBoolean

class InterstitialCallback(
    private val listener: AdEventTracker?,
    private val onDismissed: PlaybackTimeRecorder,
    private val onShown: () -> Unit,
    private val completed: AtomicBoolean,
    private val onCompleted: () -> Unit,
    private val network: String,
    private val onFailed: () -> Unit
) : com.google.android.gms.ads.FullScreenContentCallback() {
    override fun onAdShowedFullScreenContent() {
        listener?.reportShown()
        // onDismissed is invoked here and again in a, so it runs both when e runs and when a runs.
        onDismissed.invoke()
        onShown.invoke()
    }

    override fun onAdDismissedFullScreenContent() {
        listener?.dismiss()
        onDismissed.invoke()
        // completed is shared by a and c. compareAndSet lets only the first of them run its
        // lambda, so onCompleted and onFailed never both run.
        if (completed.compareAndSet(false, true)) {
            onCompleted.invoke()
        }
    }

    override fun onAdFailedToShowFullScreenContent(error: com.google.android.gms.ads.AdError) {
        val errorCode = error.code
        AdManager.logAd(
            "INTER show failed net=${network} code=${errorCode} msg=${error.message}"
        )
        listener?.reportFailure(error.domain, errorCode, isLoadFailure = false)
        if (completed.compareAndSet(false, true)) onFailed.invoke()
    }
}
