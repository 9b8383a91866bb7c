/*
 * The views of a report row (MultiTypeAdapter viewType 0, read through RowHolder): J is the root
 * row, H the status label, I the last reply, K the text, L the creation date, M the unread
 * counter and N the work title.
 */
package databinding

import android.widget.LinearLayout
import android.widget.TextView

class EpisodeItemBinding(
    @JvmField val J: LinearLayout,
    @JvmField val H: TextView,
    @JvmField val I: TextView,
    @JvmField val K: TextView,
    @JvmField val L: TextView,
    @JvmField val M: TextView,
    @JvmField val N: TextView,
) {
    @JvmField val root: LinearLayout = J
}
