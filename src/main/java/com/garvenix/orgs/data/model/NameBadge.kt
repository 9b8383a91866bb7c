/*
 * Describes a name badge and decides how to draw it: whether it shows, whether it takes the
 * level-3 diamond form, and which hex color to paint.
 */
package com.garvenix.orgs.data.model

import androidx.annotation.Keep
import java.util.regex.Pattern

@Keep
data class NameBadge(
    val level: Int = 0,
    val color: String? = null,
    val label: String? = null,
    val style: String? = null, // "panel_v1"
    val animated: Boolean = false
) {
    /**
     * The style must match exactly, and the level must be 1 to 9, so the default level 0 stays
     * hidden.
     */
    fun visible(): Boolean = style == "panel_v1" && level in 1..9
    fun diamond(): Boolean = level == 3
    fun selectedColor(): String {
        val raw = color
        // A custom color wins only as full "#RRGGBB"; "#abc" or "FF0000" falls back to the level
        // color.
        if (raw != null && Pattern.compile("#[0-9a-fA-F]{6}").matcher(raw).matches()) return raw
        return when (level) {
            3 -> "#B066FF"
            2 -> "#F5B301"
            else -> "#1877F2" // default blue
        }
    }
    /**
     * Vector path-data strings for drawing the badge shapes.
     */
    companion object {
        const val TICK = "M8.6 12.15l2.25 2.25 4.7-5"
        const val CHECK = "M12 2.2l2.22 1.48 2.66-.33 1.12 2.43 2.43 1.12-.33 2.66L21.58 12l-1.48 2.22.33 2.66-2.43 1.12-1.12 2.43-2.66-.33L12 21.58l-2.22-1.48-2.66.33-1.12-2.43-2.43-1.12.33-2.66L2.42 12 3.9 9.78l-.33-2.66L6 6l1.12-2.43 2.66.33L12 2.2Z"
        const val DIAMOND = "M12 2.4 21.6 12 12 21.6 2.4 12 12 2.4Z"
    }
}
