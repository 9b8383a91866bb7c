package app.ads.loader

import ads.client.AdRequestParcel
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.LoadAdError

/**
 * Loads an app-open ad of the given orientation for an ad unit. Ads never fill here, so load ends
 * with the callback's onAdFailedToLoad on the main thread.
 */
class AppOpenLoader(
    private val context: Context,
    private val adUnitId: String?,
    private val params: AdRequestParcel?,
    private val orientation: Int,
    private val callback: AdLoadCallback<*>?,
) {
    fun load() {
        val target = callback ?: return
        Handler(Looper.getMainLooper()).post {
            target.onAdFailedToLoad(LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No ad to show.", LoadAdError.DOMAIN))
        }
    }
}
