package media

/** One group of tracks that share a source, as the player library describes it. */
typealias Format = androidx.media3.common.TrackGroup
