package codec

/** Makes, configures and starts a codec. */
interface CodecFactory {
    fun start(mediaHost: CodecConfig): CodecHandle
}
