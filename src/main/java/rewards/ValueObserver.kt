/*
 * Hands each value a LiveData emits to the given consumer.
 */
package rewards

import androidx.lifecycle.Observer

class ValueObserver(private val consumer: (Any?) -> Unit) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        consumer(value)
    }
}
