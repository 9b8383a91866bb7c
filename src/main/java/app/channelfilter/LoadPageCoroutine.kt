/*
 * Asks RemoteRepository for one page of the cursor's source, passing both filters through
 * unchanged.
 */
package app.channelfilter

import com.garvenix.orgs.data.remote.RemoteRepository

suspend fun loadPage(cursor: PagingCursor, category: String?, country: String?, page: Int): Any? {
    return RemoteRepository.fetchChannelPage(cursor.source, category, country, page)
}
