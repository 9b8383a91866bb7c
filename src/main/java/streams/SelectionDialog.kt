/*
 * A Clock whose deadline and timeout setters return it unchanged and whose checkDeadline does
 * nothing.
 */
package streams

import java.util.concurrent.TimeUnit

class SelectionDialog : Clock() {
    override fun setDeadline(deadline: Long): Clock = this

    override fun setTimeout(
        timeout: Long,
        unit: TimeUnit,
    ): Clock = this

    override fun checkDeadline() {}
}
