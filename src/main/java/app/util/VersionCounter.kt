/*
 * A version that owners bump whenever earlier posted work must be skipped (work compares the
 * version it was posted with), and a busy flag that holds back resets while set.
 */
package app.util

class VersionCounter(val id: Int, var busy: Boolean) {
    var version = 0L

    fun isBusy(): Boolean = busy
}
