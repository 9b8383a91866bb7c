/*
 * What a comment request that is not taken runs (LambdaAction kind 1 hands it to CommentRequest):
 * kind 1 drops the state the screen holds for the request in the shared ref.
 */
package app.comments

import kotlin.jvm.internal.Ref

class RollbackAction(private val ref: Ref.ObjectRef<*>, private val kind: Int) : () -> Unit {
    override fun invoke() {
        @Suppress("UNCHECKED_CAST")
        (ref as Ref.ObjectRef<Any?>).element = null
    }
}
