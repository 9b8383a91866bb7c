/*
 * A waiter parked on a StateField future: the thread that blocks in get and the waiter pushed
 * before it. ViewHelper's helpers set both fields through linkStateValues and notifyStateOnThread.
 */
package app.state

class StateValue {
    @Volatile var thread: Thread? = null
    @Volatile var next: StateValue? = null
}
