/*
 * The actors list's retry action, handed to the snackbar when a page fails to load over actors
 * already shown: it loads the page again with the same reset flag. Kind 0 is the only kind any
 * caller builds.
 */
package app.ui.handlers

import com.garvenix.orgs.ui.actor.ActorsActivity

class BadgeDetails(
    private val activity: ActorsActivity,
    private val reset: Boolean,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        activity.loadPage(reset)
    }
}
