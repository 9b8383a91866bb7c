/*
 * Binds a banner carousel made of a ViewPager2 backed by a MultiTypeAdapter, a row of page dots
 * and a page counter. The constructor attaches the adapter to the pager and registers a
 * PageChangeCallback built with this holder. updateDots and updatePageCounter both take the
 * selected page index and restyle the views from it. The main-thread handler, the DelayedTask and
 * the autoScrollActive flag hold auto-scroll state for collaborators.
 */
package app.home

import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import app.account.MultiTypeAdapter
import app.artwork.ViewUtils
import app.data.ComponentContainer
import app.jobs.PageChangeCallback
import app.tasks.DelayedTask
import com.garvenix.orgs.R
import androidx.recyclerview.widget.RecyclerView

class BannerPagerHolder(p: HomeAdapter2, binding: ComponentContainer) : RecyclerView.ViewHolder(binding.root as FrameLayout) {

    val binding = binding
    /**
     * Items use the parent adapter's sectionCallback, so banner clicks go through the same
     * callback as other sections.
     */
    val adapter = MultiTypeAdapter(p.sectionCallback)
    val handler = Handler(Looper.getMainLooper())
    var pageChanging = false
    val autoScroll = DelayedTask(1, this)

    /** The pager's slides: the list MultiTypeAdapter shows. */
    @Suppress("UNCHECKED_CAST")
    val slides: ArrayList<Any?> get() = adapter.items as ArrayList<Any?>

    init {
        val pagerView = binding.pager as ViewPager2
        pagerView.adapter = adapter
        // Keeps one page on each side of the current one laid out ahead of time.
        pagerView.offscreenPageLimit = 1
        pagerView.registerOnPageChangeCallback(PageChangeCallback(1, this))
    }

    /**
     * Recomputed on every read from 22 dp and 6 dp, using the density of the root view's context.
     */
    val dotSizes: Pair<Int, Int>
        get() {
            val ctx = (binding.root as FrameLayout).context
            val activeWidth = ViewUtils.dpToPx(ctx, 22f)
            val inactiveWidth = ViewUtils.dpToPx(ctx, 6f)
            return Pair(activeWidth, inactiveWidth)
        }

    /**
     * The dot at position gets a 22 dp width and every other dot 6 dp, all 6 dp tall. A position
     * outside the child range leaves every dot inactive.
     */
    fun updateDots(position: Int) {
        val (activeWidth, inactiveWidth) = dotSizes
        val dotsContainer = binding.dots as LinearLayout
        for (i in 0 until dotsContainer.childCount) {
            val dot = dotsContainer.getChildAt(i)
            val active = i == position
            dot.setBackgroundResource(if (active) R.drawable.dot_active else R.drawable.dot_inactive)
            val params = dot.layoutParams
            // Dots without layout params only get the background change.
            if (params != null) {
                params.width = if (active) activeWidth else inactiveWidth
                params.height = inactiveWidth
                // Reassigning layoutParams makes the view pick up the new size.
                dot.layoutParams = params
            }
        }
    }

    fun updatePageCounter(position: Int) {
        val size = slides.size
        val counter = binding.counter as TextView
        // The counter is hidden for zero or one item, and its text is then left unchanged.
        ViewUtils.setVisible(counter, size > 1)
        if (size > 1) {
            val ctx = (binding.root as FrameLayout).context
            // Position is zero-based, so page 0 of 5 is formatted with 1 and 5.
            counter.text = ctx.getString(R.string.page_counter_format, position + 1, size)
        }
    }
}
