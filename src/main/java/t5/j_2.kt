/*
 * The lift-timing delegate PlayerTouchListener's other kinds report to, under its short name: m
 * says whether this lift came within 300 ms of the one before, o is when the last lift was, and u
 * acts on the lift.
 */
package t5

abstract class j_2 {
    @JvmField
    var m = false
    @JvmField
    var o = 0L

    abstract fun u()
}
