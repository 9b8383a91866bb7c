/*
 * Holds a track's MIME type, a count and first/last values, with value-based equality and hashing
 * over all four. first and last start at the extreme Long values until they are assigned.
 */
package app.download

class TrackStats(val mime: String) {

    var count = 0L
    var first = Long.MAX_VALUE
    var last = Long.MIN_VALUE

    override fun equals(any: Any?): Boolean {
        if (this === any) return true
        if (any !is TrackStats) return false
        return (mime == any.mime)
            .and(count == any.count)
            .and(first == any.first)
            .and(last == any.last)
    }

    override fun hashCode(): Int {
        var c = mime.hashCode()
        // Each Long is folded by XOR-ing its high and low 32 bits, the same scheme
        // java.lang.Long.hashCode uses.
        c = c * 31 + ((count ushr 32).toInt() xor count.toInt())
        c = c * 31 + ((first ushr 32).toInt() xor first.toInt())
        c = c * 31 + ((last ushr 32).toInt() xor last.toInt())
        return c
    }

    override fun toString(): String {
        return "Track(mime=$mime, count=$count, first=$first, last=$last)"
    }
}
