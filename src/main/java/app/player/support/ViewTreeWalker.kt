/*
 * Sequence-builder step that emits a view and then passes every view below it to yieldAll, as
 * androidx's ViewGroup.descendants walks them.
 */
package app.player.support

import android.view.View
import android.view.ViewGroup
import androidx.core.view.descendants

/** Yields [view] and then, when it is a view group, every view below it. */
suspend fun SequenceScope<View>.walkViewTree(view: View) {
    yield(view)
    if (view is ViewGroup) {
        @Suppress("UNCHECKED_CAST")
        yieldAll(view.descendants)
    }
}
