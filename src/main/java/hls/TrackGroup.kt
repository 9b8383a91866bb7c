package hls

import source.FormatList

/**
 * A media period whose tracks come from several sample streams: once the last pending stream is
 * prepared, their groups are joined into [trackGroups] and [callback] is told.
 */
interface TrackGroup {
    val callback: Callback
    var pendingCount: Int
    val sampleStreams: List<SampleStream>
    var trackGroups: FormatList?

    /** One stream of samples and the track groups it holds once prepared. */
    interface SampleStream {
        val groups: FormatList
        fun assertPrepared()
    }

    interface Callback {
        fun onContinueLoading(group: TrackGroup)
        fun onPrepared(group: TrackGroup)
    }
}
