/*
 * Wraps one call on InternalUpdateActivity as a no-argument function returning Any?, so it can be
 * passed wherever a Function0 is expected.
 */
package app.update2

import com.garvenix.orgs.ui.update.InternalUpdateActivity

// Calls one of the activity's accessors, selected by [kind]
class ActivityCallbackLambda(
    private val activity: InternalUpdateActivity,
    private val kind: Int
) : Function0<Any?> {
    /**
     * Kind 0 and 1 pick d and g; every other value, negatives included, falls through to e.
     */
    override fun invoke(): Any? =
        when (kind) {
            0 -> activity.d()
            1 -> activity.g()
            else -> activity.e()
        }
}
