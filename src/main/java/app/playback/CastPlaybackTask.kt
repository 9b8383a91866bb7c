/*
 * Sends a stream to a DLNA renderer using UPnP AV transport actions: it builds DIDL-Lite metadata
 * from the activity's channel title, sets the transport URI, starts playback, seeks to a resume
 * point for non-live content, and pauses when info is false. Before each of the first two actions
 * it checks that the coroutine's Job is still active, and throws IOException("cast_cancelled") if
 * not, so a cancelled cast sends nothing further.
 */
package app.playback

import app.cast.DlnaRenderer
import app.cast.UpnpClient
import com.garvenix.orgs.ui.player.PlayerActivity
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

suspend fun CoroutineScope.CastPlaybackTask(
    renderer: DlnaRenderer,
    streamUrl: String,
    activity: PlayerActivity,
    mimeType: String,
    resumePos: Long,
    info: Boolean,
) {
    val title = activity.channelTitle
    require(streamUrl.toHttpUrlOrNull() != null)
    // The title is cut to 200 characters, and each interpolated value is XML-escaped because the
    // whole document travels as a single action argument.
    val metadata = with(UpnpClient) { """<DIDL-Lite xmlns="urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/" xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:upnp="urn:schemas-upnp-org:metadata-1-0/upnp/"><item id="0" parentID="-1" restricted="1"><dc:title>${title.take(200).escapeXml()}</dc:title><upnp:class>object.item.videoItem</upnp:class><res protocolInfo="http-get:*:${mimeType.escapeXml()}:*">${streamUrl.escapeXml()}</res></item></DIDL-Lite>""" }
    val localJob = coroutineContext[kotlinx.coroutines.Job]
    if (localJob == null || !localJob.isActive) throw IOException("cast_cancelled")
    UpnpClient.invokeAction(
        renderer, "SetAVTransportURI",
        mapOf("CurrentURI" to streamUrl, "CurrentURIMetaData" to metadata),
    )
    if (localJob == null || !localJob.isActive) throw IOException("cast_cancelled")
    UpnpClient.invokeAction(renderer, "Play", mapOf("Speed" to "1"))
    if (!activity.isLive && resumePos > 0L) {
        // A failed seek is caught, so playback that has already started is left running.
        runCatching {
            // The position, at least 0, is divided into whole seconds and formatted as HH:MM:SS, with hours
            // not wrapped; for example, 3723500 gives 3723 s, which becomes 01:02:03. Locale.ROOT
            // keeps the digits ASCII.
            val sec = resumePos.coerceAtLeast(0L) / 1000
            val target = String.format(
                Locale.ROOT,
                "%02d:%02d:%02d",
                sec / 3600L,
                (sec / 60) % 60,
                sec % 60,
            )
            UpnpClient.invokeAction(
                renderer, "Seek",
                mapOf("Unit" to "REL_TIME", "Target" to target),
            )
        }
    }
    // With info false, Pause follows Play, so the renderer holds the loaded media instead of
    // playing it.
    if (!info) UpnpClient.sendCommand(renderer, "Pause")
}
