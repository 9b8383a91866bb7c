/*
 * Finds Throwable.addSuppressed by reflection once, when the object is first used, so callers
 * check the field for null before invoking it.
 */
package app.reflect

internal object ThrowableSuppression {
    /** طريقة [Throwable.addSuppressed] عند توفرها، وإلا `null`. */
    val addSuppressedMethod: java.lang.reflect.Method?

    init {
        var found: java.lang.reflect.Method? = null
        val methods = Throwable::class.java.methods
        val size = methods.size
        for (i in 0 until size) {
            val m = methods[i]
            if (m.name == "addSuppressed") {
                val params = m.parameterTypes
                // Accepts only the overload taking exactly one Throwable, and the loop stops at
                // the first match.
                if (params.size == 1 && params[0] == Throwable::class.java) {
                    found = m
                    break
                }
            }
        }
        addSuppressedMethod = found

        var hasGetSuppressed = false
        for (i in 0 until size) {
            if (methods[i].name == "getSuppressed") {
                hasGetSuppressed = true
                break
            }
        }
    }
}
