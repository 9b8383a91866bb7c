/*
 * Accepts a track format for download only if it is unprotected and uses one of three supported
 * MIME types with usable parameters; otherwise it throws an IOException whose message is a string
 * key. Accepted formats go to onSupported with the fixed trackId.
 */
package app.download

import android.os.Build
import java.io.IOException

class MimeTypeValidator(
    private val onSupported: (Int, E0.v_2) -> Unit,
    private val trackId: Int)
    : (E0.v_2) -> Unit {

    override operator fun invoke(format: E0.v_2) {
        // Either a non-null q or a non-zero J is treated as protected.
        if (format.q != null || format.J != 0) {
            throw IOException("download_protected_media")
        }

        when(format.m) {
            "video/avc" -> {
                if (format.s <= 0 || format.t <= 0) {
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
                if (format.B_3 <= 0 || format.A <= 0) {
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
