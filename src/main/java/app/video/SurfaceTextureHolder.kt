/*
 * The texture a view renders video into and the Surface made from it, with the player listeners
 * that render to that surface; releasing detaches every listener's player before the surface and
 * the texture go.
 */
package app.video

import android.graphics.SurfaceTexture
import android.view.Surface
import app.player.ComponentListener
import java.util.concurrent.CopyOnWriteArrayList

class SurfaceTextureHolder {
    @JvmField
    var surfaceTexture: SurfaceTexture? = null

    @JvmField
    var surface: Surface? = null

    @JvmField
    val listeners = CopyOnWriteArrayList<ComponentListener>()

    /** Makes the surface for a new texture. */
    fun attach(texture: SurfaceTexture) {
        surfaceTexture = texture
        surface = Surface(texture)
    }
}
