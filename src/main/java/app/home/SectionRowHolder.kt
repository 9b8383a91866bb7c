package app.home

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.EpisodeItemBinding
import app.home.util.HomeUtils
import com.garvenix.orgs.data.model.HomeSection
import com.garvenix.orgs.data.model.Poster

/**
 * Holder of one horizontal section row of HomeAdapter2 (item_home_poster_row). The row's own
 * HomeAdapter fills posterList; posterRow holds the placeholder cards shown while an empty row
 * loads. busy is the bind token that ScrollRestoreTask and SettleRunnable compare, so a restore
 * posted for an older bind does nothing.
 */
class SectionRowHolder(val callback: HomeAdapter2, val binding: EpisodeItemBinding) :
    RecyclerView.ViewHolder(binding.root) {

    /** Section bound last; null until the first bind. */
    var section: HomeSection? = null
    var busy = 0L
    var startetScrollRestore = false

    val itemsAdapter = HomeAdapter(
        callback.posterCallback, callback.sliderCallback, callback.actorCallback,
        callback.companyCallback, callback.heroCallback, callback.sectionCallback
    )

    val posterRow = LinearLayout(binding.root.context).apply {
        orientation = LinearLayout.HORIZONTAL
        repeat(PLACEHOLDERS) {
            addView(View(context).apply {
                setBackgroundResource(com.garvenix.orgs.R.drawable.poster_placeholder)
                layoutParams = LinearLayout.LayoutParams(0, 0)
            })
        }
    }

    init {
        binding.posterList.layoutManager =
            LinearLayoutManager(binding.root.context, RecyclerView.HORIZONTAL, false)
        binding.posterList.adapter = itemsAdapter
        // Buttons and channels of the row open through HomeClickHandler (kinds 0 and 1).
        itemsAdapter.pendingHolder = HomeClickHandler(0, this)
        itemsAdapter.focusedHolder = HomeClickHandler(1, this)
        binding.root.addView(posterRow, binding.root.indexOfChild(binding.posterList))
        // A poster row scrolled to its end asks the home page for its next page (HomeFragment.prefetchPosters).
        binding.posterList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val bound = section ?: return
                val manager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                if (dx <= 0 || itemsAdapter.viewType != 0) return // 0: poster cards (the row shows section.posters)
                if (manager.findLastVisibleItemPosition() >= manager.itemCount - 1) callback.posterCallback.fragment.prefetchPosters(bound)
            }
        })
    }

    /**
     * Saves the row's horizontal offset and its first visible poster under the bound section's
     * key, so the next bind of that section scrolls back to the same place.
     */
    fun updateScrollPosition() {
        val bound = section ?: return
        val key = HomeUtils.sectionKey(bound)
        val layoutManager = binding.posterList.layoutManager as? LinearLayoutManager ?: return
        callback.scrollPositions[key] = binding.posterList.computeHorizontalScrollOffset()
        val first = layoutManager.findFirstVisibleItemPosition()
        val poster = itemsAdapter.items.getOrNull(first) as? Poster
        if (poster != null) {
            callback.scrollAnchors[key] = PosterAnchor(poster.id, layoutManager.findViewByPosition(first)?.left ?: 0)
        } else {
            callback.scrollAnchors.remove(key)
        }
    }

    companion object {
        const val PLACEHOLDERS = 4
    }
}
