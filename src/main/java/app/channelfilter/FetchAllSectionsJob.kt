/*
 * Loads the given cursors by delegating directly to loadChannelPage.
 */
package app.channelfilter

private suspend fun ChannelDirectoryFragment.fetchAllSectionsJob(sources: List<PagingCursor>, requestId: Long) = loadGroupPages(sources, requestId)
