/*
 * Keeps a view's own padding and adds the system bars' insets to it: kind 0 (top bar) adds the top
 * inset, given as left, top, right; kind 1 (scroll view) adds the bottom inset, given as left,
 * right, bottom.
 */
package detail

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

class InsetsPaddingListener(private val a: Int, private val b: Int, private val c: Int, private val kind: Int) :
    OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        if (kind == 0) v.setPadding(a + bars.left, b + bars.top, c + bars.right, v.paddingBottom)
        else v.setPadding(a + bars.left, v.paddingTop, b + bars.right, c + bars.bottom)
        return insets
    }
}
