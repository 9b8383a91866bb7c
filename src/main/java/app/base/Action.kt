/*
 * What a sign-in or verification sheet runs once its request has succeeded (AuthDialogs).
 */
package app.base

fun interface Action {
    fun performAction()
}
