/*
 * A one-shot allowance: used turns true when the one automatic retry has been spent. kind tells
 * the owner's use (StreamController passes 7).
 */
package app.util

class RetryFlag(val kind: Int) {
    var used: Boolean = false
}
