package format

/** The format of a media sample stream, as the player library describes it. */
typealias SampleFormat = androidx.media3.common.Format
