/*
 * Adapts a platform MediaCodec to CodecHandle; releasing the handle releases the codec.
 */
package mediacodec

import android.media.MediaCodec
import codec.CodecHandle

/** A started platform codec. */
class MediaCodecHandle(@JvmField val codec: MediaCodec) : CodecHandle {
    override fun release() = codec.release()
}
