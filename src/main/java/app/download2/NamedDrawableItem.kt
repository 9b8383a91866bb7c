/*
 * Pairs a name with an optional label and an optional drawable icon.
 */
package app.download2

import android.graphics.drawable.Drawable

class NamedDrawableItem(
    val name: String,
    val label: String?,
    val icon: Drawable?
)
