package imageheader

/** Reads an image header's bytes: shorts, runs of bytes, and skips. */
interface ByteReader {
    fun readShort(): Short
    fun readUnsignedShort(): Int
    fun readFully(length: Int, buffer: ByteArray): Int
    fun skipFully(b: Long): Long
    fun close()
}
