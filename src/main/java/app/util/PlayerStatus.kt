/*
 * What a screen knows of its player between ticks: whether it plays, the last position read (ms)
 * and the latest position the current tick allows (lastPositionTickAt), so a read never runs
 * ahead of the tick or back before the last one.
 */
package app.util

import androidx.media3.common.Player

class PlayerStatus(@JvmField var player: Player?) {
    @JvmField
    var isPlaying = false

    @JvmField
    var lastPosition = 0L

    @JvmField
    var lastPositionTickAt = Long.MAX_VALUE
}
