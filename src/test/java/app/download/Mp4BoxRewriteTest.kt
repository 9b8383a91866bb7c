package app.download

import org.junit.Assert.assertArrayEquals
import org.junit.Test
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer

/**
 * MediaAtomParser under ChannelCopier.writeBox: the children of a media box are listed from the
 * source file, the mdhd's time field is rewritten in place and every other child is copied as is.
 */
class Mp4BoxRewriteTest {

    private fun box(type: String, body: ByteArray): ByteArray =
        ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).put(type.toByteArray()).put(body).array()

    @Test
    fun mdhdTimeIsPatchedAndOtherChildrenAreCopied() {
        // Version 0 mdhd: flags, creation, modification, timescale 1000, duration 9000, language.
        val mdhd = box("mdhd", ByteBuffer.allocate(24).putInt(0).putInt(1).putInt(2).putInt(1000).putInt(9000).putInt(0x55c40000).array())
        val hdlr = box("hdlr", byteArrayOf(1, 2, 3, 4))
        val source = File.createTempFile("mdia", ".mp4")
        val target = File.createTempFile("mdia", ".out")
        try {
            source.writeBytes(mdhd + hdlr)
            RandomAccessFile(source, "r").use { input ->
                RandomAccessFile(target, "rw").use { output ->
                    val out = ByteSink(output.channel)
                    val children = Box(0L, 0L, (mdhd.size + hdlr.size).toLong(), "mdia")
                    // A 16-byte buffer makes the copy run in several chunks around the patched field.
                    ChannelCopier.writeBox(out, "mdia", MediaAtomParser(
                        children, 0, 5000L, { Unit }, ByteSink(input.channel), out, ByteArray(16), null, false,
                        0L, null, 0L, 0L, 0L, 0L, 0L, 0L, null, 0L,
                    ))
                }
            }
            val patched = mdhd.copyOf().also { ByteBuffer.wrap(it).putInt(24, 5000) }
            assertArrayEquals(box("mdia", patched + hdlr), target.readBytes())
        } finally {
            source.delete()
            target.delete()
        }
    }
}
