/*
 * A callback with one argument that answers a value, as the app's Java classes implement it
 * (merged lambdas switching on a class id). It is Kotlin's (Any?) -> Any?, so Kotlin code takes and
 * calls such objects as plain functions.
 */
package app.functions

interface Function1 : (Any?) -> Any?
