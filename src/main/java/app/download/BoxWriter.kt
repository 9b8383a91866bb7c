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
    /** The variant of a master playlist picked for a download; quality holds its resolved URL. */
    class Variant(val quality: String, val attributes: Map<String, String>)

    /**
     * Picks the variant of the master playlist text whose height matches the quality label (720
     * for "720p"), else the one of widest bandwidth, and resolves its URI against baseUrl. When
     * audioVariant names a rendition, only variants whose AUDIO group holds it are considered.
     */
    @JvmStatic
    @Throws(java.io.IOException::class)
    fun parseVariant(text: String, baseUrl: String, quality: String, audioVariant: String): Variant {
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val variants = ArrayList<Pair<Map<String, String>, String>>()
        for (i in lines.indices) {
            if (lines[i].startsWith("#EXT-X-STREAM-INF:")) {
                val uri = lines.drop(i + 1).firstOrNull { !it.startsWith("#") } ?: continue
                variants.add(attributes(lines[i]) to uri)
            }
        }
        val groups = lines.filter { it.startsWith("#EXT-X-MEDIA:") }.map { attributes(it) }
            .filter { it["TYPE"] == "AUDIO" && audioVariant.isNotEmpty() && (it["NAME"] == audioVariant || it["LANGUAGE"] == audioVariant) }
            .mapNotNull { it["GROUP-ID"] }.toSet()
        val usable = variants.filter { groups.isEmpty() || it.first["AUDIO"] in groups }
        val height = Regex("([0-9]{3,4})[pi]", RegexOption.IGNORE_CASE).find(quality)?.groupValues?.get(1)
        val variant = usable.firstOrNull { height != null && it.first["RESOLUTION"]?.substringAfter('x') == height }
            ?: usable.maxByOrNull { it.first["BANDWIDTH"]?.toLongOrNull() ?: 0L }
            ?: throw java.io.IOException("download_quality_unavailable")
        return Variant(java.net.URL(java.net.URL(baseUrl), variant.second).toString(), variant.first)
    }

    /** KEY=value pairs after a tag's colon; quoted values may hold commas. */
    private fun attributes(line: String): Map<String, String> =
        Regex("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)").findAll(line.substringAfter(':'))
            .associate { it.groupValues[1] to it.groupValues[2].trim('"') }
}
