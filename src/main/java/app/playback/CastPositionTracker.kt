/*
 * Last known position and playing state of the cast renderer, which the cast listeners and jobs
 * write while enabled is set and the player screen reads for its time bar.
 */
package app.playback

class CastPositionTracker {
    var enabled = false
    var position = 0L
    var playing = false
}
