/*
 * The views of ChipAdapter's fixed-count rows (layout item_chip_label): the FrameLayout root, which
 * takes the row's click, and the label that shows the row text. kind is the layout kind its
 * builder passes (3 for these rows); nothing reads it back.
 */
package app.data

import android.widget.FrameLayout
import android.widget.TextView

class StorageKeys(
    val container: FrameLayout,
    val kind: Int,
    val label: TextView
)
