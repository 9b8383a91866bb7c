/*
 * Wraps a decoder lookup so that, for non-secure requests of the single configured MIME type,
 * every entry whose g is true is dropped. All other queries return the delegate's list unchanged.
 */
package app.playback

import V0.n_2
import V0.w_2

class DecoderInfoFilter(
    val delegate: w_2,
    val mimeType: String,
    val flag: Int,
) : w_2 {
    override fun c(
        requestsSecureDecoder: Boolean,
        requestsTunneledDecoder: Boolean,
        mime: String,
    ): List<n_2> {
        val all = delegate.c(requestsSecureDecoder, requestsTunneledDecoder, mime)
        if (!requestsSecureDecoder && mime == mimeType) {
            val filtered = ArrayList<n_2>()
            for (item in all) {
                if (!item.g) filtered.add(item)
            }
            return filtered
        }
        return all
    }
}
