/*
 * A row of the downloads list: a film (Movie), a series folder (Group) or an episode inside an
 * open folder (EpisodeItem). DownloadsAdapter picks the row layout by the subtype.
 */
package app.download2

sealed class Item
