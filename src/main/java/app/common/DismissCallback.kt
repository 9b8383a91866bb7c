/*
 * What a sheet runs when it is dismissed (AuthAction kind 1 calls it before cancelling the
 * sheet's scope).
 */
package app.common

typealias DismissCallback = () -> Unit
