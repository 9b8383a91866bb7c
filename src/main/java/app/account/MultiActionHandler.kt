/*
 * The two-argument callback by kind (ReportsActivity, FilterFragment,
 * PosterGridAdapter, ChannelActivity and EpisodeAdapter name it MultiActionHandler) is its
 * app/account/AdViewHolder.kt.
 */
package app.account

typealias MultiActionHandler = AdViewHolder
