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
    fun missingSampleAborts() {
        try {
            write(listOf(0L, 40_000L, 80_000L), 4, 160)
            fail()
        } catch (e: IOException) {
            assertEquals("download_gallery_invalid_sample", e.message)
        }
    }
}
