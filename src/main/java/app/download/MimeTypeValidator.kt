/*
 * Accepts a track format for download only if it is unprotected and uses one of three supported
 * MIME types with usable parameters; otherwise it throws an IOException whose message is a string
 * key. Accepted formats go to onSupported with the fixed trackId.
 */
package app.download

import android.os.Build
import androidx.media3.common.Format
import java.io.IOException

class MimeTypeValidator(
    private val onSupported: (Int, Format) -> Unit,
    private val trackId: Int)
    : (Format) -> Unit {

    override operator fun invoke(format: Format) {
        // Either DRM init data or a non-zero crypto type is treated as protected.
        if (format.drmInitData != null || format.cryptoType != 0) {
            throw IOException("download_protected_media")
        }

        when(format.sampleMimeType) {
            "video/avc" -> {
                if (format.width <= 0 || format.height <= 0) {
                    throw IOException("download_gallery_tracks_unsupported")
                }
            }
            "video/hevc" -> {
                // HEVC is accepted only from API 24 (N).
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    throw IOException("download_gallery_codec_unsupported")
                }
            }
            "audio/mp4a-latm" -> {
                if (format.sampleRate <= 0 || format.channelCount <= 0) {
                    throw IOException("download_gallery_tracks_unsupported")
                }
            }
            else -> {
                throw IOException("download_gallery_codec_unsupported")
            }
        }

        onSupported(trackId, format)
    }
}
