package app.download

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer

/**
 * MediaAtomParser under ChannelCopier.writeBox: the children of a media box are listed from the
 * source file, the mdhd's time field is rewritten in place and every other child is copied as is.
 * ChannelCopier.copyTrackById, as SampleFileCopier runs it on a muxed file: the track's new movie
 * box is appended with composition offsets and an edit list from the real times.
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

    private fun ints(bytes: ByteArray, from: Int, count: Int) = List(count) { ByteBuffer.wrap(bytes, from + 4 * it, 4).int }

    @Test
    fun videoTrackIsRewrittenInPlaceFromItsRealTimes() {
        val tables = box("stbl", box("stts", ByteBuffer.allocate(16).putInt(0).putInt(1).putInt(3).putInt(40).array()))
        val mdia = box("mdia", box("mdhd", ByteBuffer.allocate(24).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(120).array()) +
            box("hdlr", ByteBuffer.allocate(12).putInt(0).putInt(0).put("vide".toByteArray()).array()) + box("minf", tables))
        val tkhd = box("tkhd", ByteBuffer.allocate(24).putInt(0).putInt(0).putInt(0).putInt(1).putInt(0).putInt(80).array())
        val moov = box("moov", box("mvhd", ByteBuffer.allocate(20).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(80).array()) + box("trak", tkhd + mdia))
        val head = box("ftyp", "isom".toByteArray()) + box("mdat", byteArrayOf(1, 2, 3))
        val file = File.createTempFile("muxed", ".mp4")
        try {
            file.writeBytes(head + moov)
            RandomAccessFile(file, "r").use { reader ->
                RandomAccessFile(file, "rw").use { writer ->
                    // Decode order; presented at 0, 80 and 40 ms after the track's start at 10 ms.
                    ChannelCopier.copyTrackById(reader.channel, writer.channel, 0, 10_000L, 130_000L, 3L, { }) { each ->
                        listOf(10_000L, 90_000L, 50_000L).forEach(each)
                    }
                }
            }
            val out = file.readBytes()
            assertEquals("free", String(out, head.size + 4, 4))
            val at = head.size + moov.size
            val rewritten = out.copyOfRange(at, out.size)
            assertEquals("moov", String(rewritten, 4, 4))
            fun find(type: String) = String(rewritten, Charsets.ISO_8859_1).indexOf(type) + 4
            // Durations end at 130 ms: the movie's, the track's and the media's 120 from its start.
            assertEquals(130, ints(rewritten, find("mvhd") + 16, 1)[0])
            assertEquals(130, ints(rewritten, find("tkhd") + 20, 1)[0])
            assertEquals(120, ints(rewritten, find("mdhd") + 16, 1)[0])
            // An empty edit of 10 ms, then the media from its time 0.
            assertEquals(listOf(0, 2, 10, -1, 65536, 120, 0, 65536), ints(rewritten, find("elst"), 8))
            // Presentation minus decode time (0, 40, 80): 0, 40, -40, as version 1 offsets.
            assertEquals(listOf(0x01000000, 3, 1, 0, 1, 40, 1, -40), ints(rewritten, find("ctts"), 8))
            // The decode times stay as the muxer wrote them.
            assertArrayEquals(tables.copyOfRange(8, tables.size), rewritten.copyOfRange(find("stts") - 8, find("stts") + 16))
        } finally {
            file.delete()
        }
    }
}
