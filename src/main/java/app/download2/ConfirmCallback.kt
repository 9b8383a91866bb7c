/*
 * Adapts a dialog result to an optional action. Kind 0 expects a String and runs onConfirm only
 * for "confirm", so it needs a non-null onConfirm. Other kinds expect a Boolean and run onConfirm
 * only on false.
 */
package app.download2

class ConfirmCallback(private val kind: Int, private val onConfirm: (() -> Unit)?) : Function1<Any?, Unit> {
    override fun invoke(invoke: Any?) {
        when (kind) {
            0 -> {
                val res = invoke as String
                if (res == "confirm") onConfirm!!()
            }
            else -> {
                val ok = invoke as Boolean
                if (!ok && onConfirm != null) onConfirm.invoke()
            }
        }
    }
}
