package audio

/** Told of the audio sink's events: tracks made and released, position, latency and errors. */
interface AnimationRegistry {
    fun postEvent(value: TrackConfig)
    fun notifyOutputFormat(config: TrackConfig)
    fun notifyAudioPosition(timeInMs: Int, lowOffset: Long, highOffset: Long)
    fun notifySkipSilenceChanged(flag: Boolean)
    fun notifyLatency(b: Long)
    fun onSinkError(error: Exception)
    fun setFlag()
    fun markEndOfStream()
}
