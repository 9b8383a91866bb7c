package app.tasks

import app.home.BannerPagerHolder

/**
 * A task its owner posts with a delay, chosen by kind. Kind 1: the home slider's auto-scroll
 * (BannerPagerHolder.autoScroll, first posted 6 s after the row is attached): while the row is
 * attached it moves the pager to the next slide, wrapping to the first, and posts itself again.
 */
class DelayedTask(private val kind: Int, private val owner: Any) : Runnable {

    override fun run() {
        when (kind) {
            1 -> {
                val holder = owner as BannerPagerHolder
                if (!holder.pageChanging) return
                val count = holder.slides.size
                if (count > 1) {
                    val pager = holder.binding.pager
                    pager.setCurrentItem((pager.currentItem + 1) % count, true)
                }
                holder.handler.postDelayed(this, AUTO_SCROLL_MS)
            }
        }
    }

    companion object {
        const val AUTO_SCROLL_MS = 6000L
    }
}
