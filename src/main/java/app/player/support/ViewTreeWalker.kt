/*
 * Sequence-builder step that emits a view and then passes its children to yieldAll, through a
 * kind-0 child iterator given to K7.s_2.
 */
package app.player.support

import V.U_2
import android.view.View
import android.view.ViewGroup

/** Yields [view] and then, when it is a view group, every view below it. */
suspend fun SequenceScope<View>.walkViewTree(view: View) {
    yield(view)
    if (view is ViewGroup) {
        @Suppress("UNCHECKED_CAST")
        yieldAll(K7.s_2(U_2(0, view)) as Iterator<View>)
    }
}
