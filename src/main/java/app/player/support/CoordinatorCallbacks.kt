/*
 * Attach and detach notices that a helper bound to a CoordinatorLayout child gets when it is
 * added to or removed from that child's layout params.
 */
package app.player.support

interface CoordinatorCallbacks {
    fun onAttach()

    fun onDetach()
}
