/*
 * Told of a state read from a StateSource (ConstraintTaskRunner kind 2).
 */
package netlisten

interface ProgressListener {
    fun onProgress(state: Any?)
}
