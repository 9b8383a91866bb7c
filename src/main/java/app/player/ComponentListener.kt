/*
 * A player's listener for its video output: when the surface it renders to goes away, the
 * player is told to drop it (setOutputSurface(null)) before the surface is released.
 */
package app.player

import android.view.Surface

class ComponentListener(@JvmField val player: Output) {
    fun interface Output {
        fun setOutputSurface(surface: Surface?)
    }
}
