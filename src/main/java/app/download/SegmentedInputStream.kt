/*
 * Joins a list of part files into one continuous stream. Each part is opened only when the
 * previous one reaches end of file, and it is wrapped in AES/CBC/PKCS5Padding decryption when the
 * part has a key file. read drains the current part; on -1 it closes that part, opens the next and
 * reads again, so -1 reaches the caller only after the last part. cancelCheck runs before every
 * read attempt and every open, so it can abort the stream by throwing.
 */
package app.download

import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Reads the given parts one after another, decrypting those that carry a key file.
 */
internal class SegmentedInputStream(
    private val segments: List<app.download.EncryptedPart>,
    private val cancelCheck: () -> Unit
) : InputStream() {
    private var segmentIndex = 0
    private var current: InputStream? = null
    private var closed = false

    override fun read(): Int {
        val one = ByteArray(1)
        val count = read(one, 0, 1)
        // Masking keeps the byte in 0..255, so a 0xFF byte returns 255 and cannot be mistaken for
        // end of stream.
        return if (count < 0) -1 else one[0].toInt() and 0xff
    }

    override fun read(bytes: ByteArray, offset: Int, length: Int): Int {
        if (closed) throw IOException("stream_closed")
        if (length == 0) return 0
        while (true) {
            cancelCheck()
            // When no current part is open, the next one is opened and kept; once no parts remain,
            // this returns -1.
            val stream = current ?: openNextPart()?.also { current = it } ?: return -1
            val count = stream.read(bytes, offset, length)
            if (count >= 0) return count
            stream.close()
            current = null
        }
    }

    override fun close() {
        closed = true
        current?.close()
        current = null
    }

    private fun openNextPart(): InputStream? {
        // Returns null after close or once every part has been used.
        if (closed || segmentIndex >= segments.size) return null
        cancelCheck()
        // The index moves forward before the file is opened, so a part that fails to open is not
        // tried again on the next read.
        val part = segments[segmentIndex++]
        val input = FileInputStream(part.file)
        return try {
            val key = part.key
            if (key == null) {
                input
            } else {
                // The key file's bytes become the AES key and part.iv becomes the IV.
                val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    SecretKeySpec(key.readBytes(), "AES"),
                    IvParameterSpec(part.iv)
                )
                CipherInputStream(input, cipher)
            }
        } catch (error: Exception) {
            // Closes the file if the cipher setup throws, for example on a key of the wrong
            // length, then rethrows the error.
            input.close()
            throw error
        }
    }
}
