package app.proxy

import java.io.File

/**
 * File helpers for the voice proxy's replies: write puts a decoded clip into its temp file, which
 * the media player then reads by path.
 */
object ProxyFiles {

    fun write(file: File, bytes: ByteArray) {
        file.outputStream().use { it.write(bytes) }
    }
}
