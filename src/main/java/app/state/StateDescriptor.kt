/*
 * A listener registered on a StateField future: the task to run on completion, the executor that
 * runs it and the listener added before it.
 */
package app.state

import java.util.concurrent.Executor

class StateDescriptor(val task: Runnable?, val executor: Executor?) {
    var next: StateDescriptor? = null
}
