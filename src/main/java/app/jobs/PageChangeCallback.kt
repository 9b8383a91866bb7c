package app.jobs

import androidx.viewpager2.widget.ViewPager2
import app.home.BannerPagerHolder

/**
 * Page listener of a pager, chosen by kind. Kind 1: the home slider (BannerPagerHolder); the
 * selected page moves the active dot and the "n / total" counter.
 */
class PageChangeCallback(private val kind: Int, private val owner: Any) : ViewPager2.OnPageChangeCallback() {

    override fun onPageSelected(position: Int) {
        when (kind) {
            1 -> {
                val holder = owner as BannerPagerHolder
                holder.updateDots(position)
                holder.updatePageCounter(position)
            }
        }
    }
}
