/*
 * The names DownloadItemActionHandler gives the downloads list's rows and its
 * per-item menu callback: the list's Item kinds (a film, a show's group, one of its episodes) and
 * DownloadActionHandler kind 0, which answers that menu's keys.
 */
package app.download2

typealias DownloadListEntry = Item
typealias GroupHeaderEntry = Group
typealias ItemEntry = Movie
typealias GroupedItemEntry = EpisodeItem
typealias DownloadItemMenuCallback = DownloadActionHandler

val Group.groupKey: String get() = key
