/*
 * A callback with no argument that answers a value, as the app's Java classes implement it
 * (merged lambdas switching on a class id). It is Kotlin's () -> Any?, so Kotlin code takes and
 * calls such objects as plain functions.
 */
package app.functions

interface Action : () -> Any?
