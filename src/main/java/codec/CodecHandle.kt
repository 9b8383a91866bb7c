package codec

/** A started codec. */
interface CodecHandle {
    fun release()
}
