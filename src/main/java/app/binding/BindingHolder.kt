/*
 * The views of one picker sheet, found once when the sheet is built (app.detail.DetailClickListener's
 * season sheet): the root, the row list, the close button, the scroller and the title.
 */
package app.binding

import android.view.View

class BindingHolder(
    val root: View,
    val list: View,
    val close: View,
    val scroller: View,
    val title: View,
    val kind: Int,
)
