/*
 * Keeps per-track timing statistics as sample metadata arrives. Each sample updates the track's
 * largest and next-largest timestamps, their gap (step), the smallest timestamp and a count. An
 * unknown track key fails with IOException.
 */
package app.download

import java.io.IOException
import java.util.LinkedHashMap

class SampleStatsUpdater(val statsByKey: LinkedHashMap<Int, SampleStats>) :
    (Int, Long, Int, ByteArray, Int) -> Unit {

    @Throws(IOException::class)
    override fun invoke(
        trackKey: Int,
        timeUs: Long,
        flags: Int,
        sampleData: ByteArray,
        offset: Int,
    ) {
        val s = statsByKey[trackKey] ?: throw IOException("download_gallery_invalid_sample")
        if (timeUs > s.maxTimeUs) {
            s.previousTimeUs = s.maxTimeUs
            s.maxTimeUs = timeUs
        } else if (timeUs < s.maxTimeUs && timeUs > s.previousTimeUs) {
            s.previousTimeUs = timeUs
        }
        if (s.previousTimeUs != Long.MIN_VALUE) {
            s.step = s.maxTimeUs - s.previousTimeUs
        }
        s.minTimeUs = minOf(s.minTimeUs, timeUs)
        s.sampleCount++
    }
}
