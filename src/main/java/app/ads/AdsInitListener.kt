/*
 * The ads SDK's initialisation callback the start task hands to MobileAds.initialize: it records
 * in the ads log that the SDK finished starting; loading goes on from the start task's follow-up.
 */
package app.ads

import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

class AdsInitListener : OnInitializationCompleteListener {
    override fun onInitializationComplete(status: InitializationStatus) {
        AdManager.logAd("SDK initialized")
    }
}
