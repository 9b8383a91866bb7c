/*
 * Hands an object (such as a Context) across a module boundary without exposing its type; the
 * receiver unwraps it with get.
 */
package app.dynamic

class ObjectHandle(private val value: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> get(): T? = value as T?
}
