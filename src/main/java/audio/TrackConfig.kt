package audio

/** The configuration an audio track was made with, as the player's audio sink reports it. */
typealias TrackConfig = androidx.media3.exoplayer.audio.AudioSink.AudioTrackConfig
