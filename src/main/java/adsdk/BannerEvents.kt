/*
 * The host's side of a banner load, as the banner callbacks (AdmobBannerCallback,
 * AdxBannerCallback) hold it: they only hand it on to the fallback load (AdManager.loadBannerAd),
 * and call nothing on it.
 */
package adsdk

interface BannerEvents
