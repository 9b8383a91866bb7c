package encoding

import java.io.File

/** Writes a decoded image back to a file in its own encoding. */
interface FrameEncoder {
    fun version(input: EncodeOptions): Int
    fun writeGif(image: Any?, output: File, options: EncodeOptions): Boolean
}
