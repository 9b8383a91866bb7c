/*
 * One provider of an interstitial preload (AdmobInterstitialPreloadCallback,
 * AdxInterstitialPreloadCallback): its unit id, as NativeAdCallback's providers are.
 */
package app.ads

typealias AdRequirement = String
