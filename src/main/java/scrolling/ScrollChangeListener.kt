/*
 * Shows the toolbar title once the detail screen has scrolled past the title in its hero, and
 * pages the episode list: at the end of the page the season's next page of episodes is loaded
 * (DetailActionRunner kind 3).
 */
package scrolling

import androidx.core.widget.NestedScrollView
import app.detail.DetailActionRunner
import com.garvenix.orgs.ui.detail.DetailActivity

class ScrollChangeListener(private val kind: Int, private val activity: DetailActivity) : NestedScrollView.OnScrollChangeListener {
    override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        val binding = activity.binding
        binding.txtToolbarTitle.alpha = if (scrollY > binding.txtTitle.bottom) 1f else 0f
        if (scrollY > oldScrollY && !v.canScrollVertically(1)) DetailActionRunner(activity, 3).run()
    }
}
