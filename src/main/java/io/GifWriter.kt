package io

import com.bumptech.glide.util.ByteBufferUtil
import java.io.File
import java.nio.ByteBuffer

/** Writes a GIF's bytes to a file. */
object GifWriter {
    fun write(bytes: ByteBuffer, output: File) = ByteBufferUtil.toFile(bytes, output)
}
