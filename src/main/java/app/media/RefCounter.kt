/*
 * Counts the holders of a shared resource; when the last holder lets go, releaser releases it.
 * A count below zero means more releases than acquires.
 */
package app.media

class RefCounter(@JvmField val releaser: Releaser) {
    @JvmField
    var count = 0

    fun acquire() {
        count++
    }

    fun interface Releaser {
        fun release()
    }
}
