/*
 * The three fields of a resolvable future that ViewHelper's helpers swap atomically: its result
 * value, the stack of listeners and the stack of waiting threads.
 */
package app.state

class StateField {
    @Volatile var value: Any? = null
    @Volatile var listeners: StateDescriptor? = null
    @Volatile var waiters: StateValue? = null
}
