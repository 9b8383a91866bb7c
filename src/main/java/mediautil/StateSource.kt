/*
 * Something whose current state can be read; ConstraintTaskRunner kind 2 reads it and hands it to
 * a ProgressListener.
 */
package mediautil

interface StateSource {
    fun currentState(): Any?
}
