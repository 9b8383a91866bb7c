/*
 * The configuration an audio track was created with: encoding, sample rate, channel mask and
 * buffer size; handed to the listener when the track is released.
 */
package app.audio

data class AudioSinkConfig(
    val encoding: Int,
    val sampleRate: Int,
    val channelMask: Int,
    val bufferSize: Int,
)
