/*
 * Runs later to put an inner row back at a saved scroll position, then posts a SettleRunnable for
 * the same holder. It acts only while the holder's timestamp still equals registrationTime and its
 * section has the same HomeAdapter2.sectionKey, so a holder rebound in the meantime is left alone.
 */
package app.home

import androidx.recyclerview.widget.LinearLayoutManager
import app.task2.SettleRunnable
import com.garvenix.orgs.data.model.HomeSection
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView

// Restores the inner row's scroll position if the holder is still bound to the same section.
class ScrollRestoreTask (private val registrationTime: Long,  private val holder: SectionRowHolder,
                         private val  outerInstance: HomeAdapter2,
                         private val section: HomeSection,  private val anchorTarget: Int, private val savedAnchor: PosterAnchor?, private val layoutManager: LinearLayoutManager, private val  left: Int  ) : Runnable {

    override fun run() {

        if (registrationTime == holder.busy &&
            holder.section?.let { outerInstance.sectionKey(it) } == outerInstance.sectionKey(
                section
            )
        ) {
            val inner = holder.binding.posterList as FocusSafeRecyclerView
            // With a saved anchor and a non-negative target, the row jumps to that item at its
            // saved start offset. Otherwise it resets to the first item and scrolls horizontally
            // by left; for example, left of 120 moves the row 120 pixels.
            if (anchorTarget >= 0 && savedAnchor != null) layoutManager.scrollToPositionWithOffset(
                anchorTarget,
                savedAnchor.startOffset
            ) else {
                layoutManager.scrollToPositionWithOffset(0, 0)
                inner.scrollBy(left, 0)
            }
            inner.post( SettleRunnable(registrationTime, holder))
        }
    }
}
