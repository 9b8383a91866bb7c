/*
 * One Function3 class whose selector picks the behaviour, with payload carrying the value captured
 * for that behaviour; invoke always returns Unit.
 */
package app.diagnostics

import kotlinx.coroutines.sync.Semaphore
import app.download.LayoutCallback
import app.download2.DownloadsFragment
import kotlin.jvm.internal.Ref

class DispatchLambda(private val selector: Int, private val payload: Any?) : Function3<Any?, Any?, Any?, Any?> {
  override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any {
    when (selector) {
      0 -> {
        // The ref is filled by buildOperation after the TrackedOperation is built, so a call made before then
        // throws UninitializedPropertyAccessException.
        val operation = payload as Ref.ObjectRef<TrackedOperation?>
        val kind = p1 as FailureReason
        val e = p2 as Throwable?
        val epoch = p3 as String
        Diagnostics.report(kind.component, kind.code, kind.severity, e, forOwnerKey = epoch, context = (operation.element ?: throw UninitializedPropertyAccessException("lateinit property operation has not been initialized")).event);
      }
      1 -> {
        val e = p1 as Throwable
        (payload as LayoutCallback).invoke(e);
      }
      2 -> {
        (payload as Semaphore).release();
      }
      else -> {
        // Adds the ids to the adapter's selection or removes them, then refreshes those rows and
        // the selection labels.
        val ids = p2 as List<Int>
        val selected = p3 as Boolean
        val fragment = payload as DownloadsFragment
        val adapter = fragment.adapter
        if (selected) adapter.selectedIds.addAll(ids) else adapter.selectedIds.removeAll(ids.toSet())
        adapter.applySelection(ids.toSet())
        fragment.updateSelectionLabels()
      }
    }
    return Unit
  }
}
