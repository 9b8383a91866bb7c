/*
 * Holds parsed per-placement and global JSON settings, a network flag, global switches and a
 * timestamp.
 */
package app.ads

internal data class Snap(
    val results: Map<String, List<Ad>>,
    val global: Map<String, List<String>>,
    val networkEnabled: Boolean,
    val force: Force,
    val at: Long,
) {
    /** The global switches grouped as the download gate, the grids and the home feed read them. */
    val limits: GateLimits get() = GateLimits(force.dlGateMinReady)
    val settings: GateSettings get() = GateSettings(force.dlAdsCount)
    val nativeAds: NativeAdSettings get() = NativeAdSettings(force.gridNativeEvery)
    val home: HomeAdSettings get() = HomeAdSettings(force.homeFeedEvery)
}

/** The download gate's count of ads that must be ready before it opens. */
internal class GateLimits(val requiredCount: Int)

/** The download gate's count of ads to load. */
internal class GateSettings(val maxCount: Int)

/** Every how many posters a native ad stands in a grid. */
internal class NativeAdSettings(val gridInterval: Int)

/** Every how many sections an ad stands in the home feed. */
internal class HomeAdSettings(val betweenSectionsInterval: Int)

