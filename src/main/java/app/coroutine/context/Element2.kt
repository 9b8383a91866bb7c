/*
 * One element of a context chain: a context of its own, found under its key.
 */
package app.coroutine.context

interface Element2 : CoroutineContextNode {
    val key: Key2<*>
}
