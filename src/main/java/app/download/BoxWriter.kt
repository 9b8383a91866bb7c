/*
 * Sample helpers of the gallery export's writer. extractAccessUnit reads the NAL units of one
 * demuxed H.264 or H.265 sample (Annex B, start-code delimited) and tells whether it holds a coded
 * picture and whether that picture starts a key frame; SampleDownloadOutput holds back samples
 * without a picture (parameter sets, delimiters) and sends them with the next picture.
 */
package app.download

object BoxWriter {

    class AccessUnit(val bytes: ByteArray, val picture: Boolean, val keyFrame: Boolean)

    /** The first size bytes of buffer as an access unit, or null when they hold no NAL unit. */
    @JvmStatic
    fun extractAccessUnit(size: Int, hevc: Boolean, buffer: ByteArray): AccessUnit? {
        var picture = false
        var keyFrame = false
        var units = 0
        var i = 0
        while (i + 3 <= size) {
            // A NAL unit starts after 00 00 01 (a four-byte 00 00 00 01 ends the same way).
            if (buffer[i].toInt() == 0 && buffer[i + 1].toInt() == 0 && buffer[i + 2].toInt() == 1) {
                val header = i + 3
                if (header < size) {
                    units++
                    val b = buffer[header].toInt() and 0xFF
                    if (hevc) {
                        val type = (b shr 1) and 0x3F
                        // Types 0-31 are coded slices; 16-23 are random access points.
                        if (type <= 31) picture = true
                        if (type in 16..23) keyFrame = true
                    } else {
                        val type = b and 0x1F
                        // Types 1-5 are coded slices; 5 is an IDR picture.
                        if (type in 1..5) picture = true
                        if (type == 5) keyFrame = true
                    }
                }
                i = header
            } else {
                i++
            }
        }
        if (units == 0) return null
        return AccessUnit(buffer.copyOf(size), picture, keyFrame)
    }
}
