package gif

import java.nio.ByteBuffer

/** The frames of a GIF, read from [buffer], which holds the GIF's encoded bytes. */
class GifFrames(@JvmField val buffer: Source) {
    class Source(@JvmField val bytes: ByteBuffer)
}
