/*
 * The view state of a badge icon: whether it is bound, the presentation it was bound for (tag) and
 * the icon view. CallbackDispatcher label 14 hides the icon when a guard check fails for the same
 * presentation.
 */
package app.badge

import android.view.View
import app.library.GuardPresentation

class BadgeHolder(val icon: View) {
    var bound = false
    var tag: GuardPresentation? = null
}
