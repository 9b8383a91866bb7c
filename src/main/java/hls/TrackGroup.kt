package hls

/** A group of tracks loaded together; [callback] is asked to continue loading the group. */
interface TrackGroup {
    val callback: Callback

    interface Callback {
        fun onContinueLoading(group: TrackGroup)
    }
}
