package app.task2

import app.home.SectionRowHolder

/**
 * Posted by ScrollRestoreTask after it scrolled a home row back: once the row has settled, and only
 * when the holder has not been bound again since (same token), the restore is over and the
 * settled position is saved as the row's new scroll position.
 */
class SettleRunnable(private val token: Long, private val holder: SectionRowHolder) : Runnable {

    override fun run() {
        if (token != holder.busy) return
        holder.startetScrollRestore = false
        holder.updateScrollPosition()
    }
}
