/*
 * The renderers of the player's cast picker: a RendererItem is a DLNA renderer the picker lists,
 * and current holds the one the player last handed its stream to (PlayerActivity.selectRenderer).
 */
package app.renderer

import app.cast.DlnaRenderer
import java.util.concurrent.atomic.AtomicReference

typealias RendererItem = DlnaRenderer

object RendererRegistry {
    @JvmField
    val current = AtomicReference<DlnaRenderer?>()
}
