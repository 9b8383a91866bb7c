/*
 * Carries global ad switches: gate texts, buttons and VIP link, interstitial caps, grid and feed
 * spacing, preroll, and download-gate counts and timings.
 */
package app.ads

internal data class Force(
    val gateEnabled: Boolean,
    val gateTitle: String,
    val gateBody: String,
    val gateRewardButton: String,
    val gateVipButton: String,
    val gateLoading: String,
    val vipUrl: String,
    val interstitialCapEnabled: Boolean,
    val interstitialCapSeconds: Int,
    val interstitialCapMax: Int,
    val gridNativeEvery: Int,
    val homeFeedEvery: Int,
    val playerPrerollEnabled: Boolean,
    val globalUnitsEnabled: Boolean,
    val dlAdsCount: Int,
    val dlGateMinReady: Int,
    val dlGateTimeoutSeconds: Int,
    val dlGateOpenMinutes: Int,
    val dlGateFallback: String,
    val posterClickGapSeconds: Int,
)
