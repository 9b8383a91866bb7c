/*
 * Adapts DownloadService.openConnection to a function of two arguments: the first must be the URL
 * String and the second a Boolean attempt flag, and the result of openConnection is returned as
 * is.
 */
package app.download

import com.garvenix.orgs.data.download.DownloadService

class DownloadRequestFunction(
    val service: DownloadService,
    val chunks: Array<String?>,
    val owner: DownloadItem,
    val kind: Int,
) : (Any?, Any?) -> Any? {
    override operator fun invoke(arg1: Any?, arg2: Any?): Any? {
        val url = arg1 as String
        // When attempt is true, chunks[1] is passed on, so chunks then needs at least two entries;
        // when it is false, null is passed.
        val attempt = arg2 as Boolean
        return if (kind != 0) {
            service.openConnection(url, if (attempt) chunks[1] else null, ChannelCopier.buildHeaders(owner.headers, attempt), owner.autoStart)
        } else {
            service.openConnection(url, if (attempt) chunks[1] else null, ChannelCopier.buildHeaders(owner.headers, attempt), owner.autoStart)
        }
    }
}
