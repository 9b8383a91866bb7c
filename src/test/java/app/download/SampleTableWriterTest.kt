package app.download

import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer

/**
 * SizedBlock with its RangeCallback: the sample times of a track become a run-length table of
 * (count, duration) entries in the track's timescale, with the entry count patched in front.
 */
class SampleTableWriterTest {

    // Writes the table for times in microseconds at timescale 1000 and returns its ints.
    private fun write(timesUs: List<Long>, samples: Long, durationMs: Long): List<Int> {
        val file = File.createTempFile("stts", ".bin")
        try {
            RandomAccessFile(file, "rw").use { raf ->
                val block = SizedBlock(
                    ByteSink(raf.channel),
                    { onTime -> timesUs.forEach { (onTime as (Any?) -> Any?)(it) } },
                    samples, durationMs, { }, 0L, 10_000_000L, 1000L,
                )
                block()
            }
            val bytes = ByteBuffer.wrap(file.readBytes())
            return List(bytes.remaining() / 4) { bytes.int }
        } finally {
            file.delete()
        }
    }

    @Test
    fun equalGapsShareOneEntryAndAChangedGapStartsANewOne() {
        assertEquals(listOf(0, 1, 4, 40), write(listOf(0L, 40_000L, 80_000L, 120_000L), 4, 160))
        // Gaps 40, 40, 20 and the final 40 up to the track's duration.
        assertEquals(listOf(0, 3, 2, 40, 1, 20, 1, 40), write(listOf(0L, 40_000L, 80_000L, 100_000L), 4, 140))
    }

    @Test
    fun compositionOffsetsFollowTheDecodeTimesOfTheOldTable() {
        // The old table: one entry of three samples 40 ms apart, so decode times 0, 40 and 80.
        val old = File.createTempFile("stts", ".bin")
        val out = File.createTempFile("ctts", ".bin")
        try {
            old.writeBytes(ByteBuffer.allocate(24).putInt(24).put("stts".toByteArray()).putInt(0).putInt(1).putInt(3).putInt(40).array())
            RandomAccessFile(old, "r").use { reader ->
                RandomAccessFile(out, "rw").use { writer ->
                    val presentationUs = listOf(40_000L, 120_000L, 80_000L)
                    EncodeBlock(
                        ByteSink(writer.channel),
                        { onTime -> presentationUs.forEach { (onTime as (Long) -> Unit)(it) } },
                        3L, 1L, { }, 1_000_000L, Box(0L, 8L, 24L, "stts"), 1000L, 24L, ByteSink(reader.channel),
                    )()
                }
            }
            val bytes = ByteBuffer.wrap(out.readBytes())
            assertEquals(listOf(0x01000000, 3, 1, 40, 1, 80, 1, 0), List(bytes.remaining() / 4) { bytes.int })
        } finally {
            old.delete()
            out.delete()
        }
    }

    @Test
    fun missingSampleAborts() {
        try {
            write(listOf(0L, 40_000L, 80_000L), 4, 160)
            fail()
        } catch (e: IOException) {
            assertEquals("download_gallery_invalid_sample", e.message)
        }
    }
}
