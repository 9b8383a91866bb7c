/*
 * Holds one piece of work to run later; whoever runs it clears pending, so a scheduling runs it
 * once.
 */
package app.activity

class DeferredRunner {
    @JvmField
    var pending: Runnable? = null
}
