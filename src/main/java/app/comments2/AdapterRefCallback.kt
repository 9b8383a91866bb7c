/*
 * Runs one job on the comment sheet's adapter, held in a Ref because the adapter is stored only
 * after it is built. Kind 0 leaves a row's edit mode: refreshEditingItem clears editingId and
 * redraws the row.
 */
package app.comments2

import kotlin.jvm.internal.Ref

class AdapterRefCallback(
    private val adapterRef: Ref.ObjectRef<CommentAdapter?>,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> adapterRef.element?.refreshEditingItem()
        }
    }
}
