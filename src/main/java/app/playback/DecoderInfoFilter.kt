/*
 * Wraps a decoder lookup so that, for non-secure requests of the single configured MIME type,
 * every hardware-accelerated entry is dropped. All other queries return the delegate's list
 * unchanged.
 */
package app.playback

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

class DecoderInfoFilter(
    val delegate: MediaCodecSelector,
    val mimeType: String?,
    val flag: Int,
) : MediaCodecSelector {
    override fun getDecoderInfos(
        mime: String,
        requestsSecureDecoder: Boolean,
        requestsTunneledDecoder: Boolean,
    ): List<MediaCodecInfo> {
        val all = delegate.getDecoderInfos(mime, requestsSecureDecoder, requestsTunneledDecoder)
        if (!requestsSecureDecoder && mime == mimeType) {
            val filtered = ArrayList<MediaCodecInfo>()
            for (item in all) {
                if (!item.hardwareAccelerated) filtered.add(item)
            }
            return filtered
        }
        return all
    }
}
