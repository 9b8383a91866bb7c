/*
 * Last known position and playing state of the cast renderer, which the cast listeners and jobs
 * write while enabled is set and the player screen reads for its time bar.
 */
package app.playback

class CastPositionTracker {
    var enabled = false
    var position = 0L
    var playing = false

    /** Stamp of the last media request sent to the receiver; answers to older ones are dropped. */
    var token = 0L

    /** Set once the receiver has taken the media, so the local player stays paused. */
    var finished = false
}

