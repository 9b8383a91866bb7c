/*
 * Keeps the latest value of a runtime constraint and pushes changes to registered listeners.
 * Subclasses supply initialState and start/stopTracking, and they feed new readings into setState.
 * Under the lock, setState stores the value and hands a snapshot of the listeners to the serial
 * executor as a mode-0 ConstraintTaskRunner, which calls onConstraintChanged on each listener.
 */
package app.tracking

import android.content.Context
import androidx.work.impl.constraints.ConstraintListener
import androidx.work.impl.utils.taskexecutor.TaskExecutor
import java.util.LinkedHashSet

/**
 * A base class for tracking constraints at runtime.
 *
 * @param T The state type tracked by the [ConstraintTracker].
 */
abstract class ConstraintTracker<T>
/**
 * Sets up the task executor and the application context.
 *
 * @param context      A context whose application context is kept.
 * @param taskExecutor A [TaskExecutor] whose executor delivers state changes to listeners.
 */(context: Context,
    @JvmField val taskExecutor: TaskExecutor
) {
    /**
     * The last state delivered to the listeners.
     */
    @JvmField
    var state: T? = null

    /**
     * The application context is stored rather than the passed one, so the tracker does not hold
     * on to a shorter-lived context.
     */
    @JvmField
    val appContext: Context = context.applicationContext

    // Guards the state and the list of listeners.
    @JvmField
    val lock = Any()

    /**
     * Keeps listeners in registration order, and a duplicate registration is ignored.
     */
    @JvmField
    val listeners = LinkedHashSet<ConstraintListener<T>>()

    /**
     * @param newState Sets the new state of the tracker and notifies the listeners when it changed.
     */
    fun setState(newState: T?) {
        synchronized(lock) {
            // A null current state always triggers delivery, even when the new state is also null.
            if ((this.state == null) || (this.state != newState)) {
                state = newState
                // The list is copied so that listeners added or removed later do not affect this
                // delivery.
                val listenersList = listeners.toList()
                taskExecutor.serialTaskExecutor.execute(
                    ConstraintTaskRunner(listenersList, 0, this@ConstraintTracker)
                )
            }
        }
    }

    /**
     * @return The initial state of the [ConstraintTracker].
     */
    abstract val initialState: T

    /**
     * Starts tracking the constraint.
     */
    abstract fun startTracking()

    /**
     * Stops tracking the constraint.
     */
    abstract fun stopTracking()
}
