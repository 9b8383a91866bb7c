/*
 * Shows posters in a RecyclerView grid, optionally with a native ad row between groups of posters.
 * sourceItems holds the posters, and rows holds the row list the adapter actually displays.
 * notifyItemsFrom walks posters from a start index and hands each poster index, plus an ad slot
 * before each full group, to a MultiActionHandler; callers then read rows to see what was added.
 * appendPosters notifies only the new rows when ad settings are unchanged. Otherwise it rebuilds
 * everything and diffs the old rows against the new, as replacePosters always does.
 */
package app.ui2

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.account.MultiActionHandler
import app.ads.AdManager
import app.artwork.ImageLoader
import app.artwork.ViewUtils
import app.databinding.ConstraintBinding
import app.jobs.DispatchClickListener
import appset.client.AdItemBinding
import com.bumptech.glide.Glide
import com.garvenix.orgs.data.model.Poster
import java.util.Locale

class PosterGridAdapter(
    @JvmField
    val longClickHandler: ((Poster) -> Unit)?,
    val clickHandler: (Poster) -> Any?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val sourceItems = ArrayList<Poster>()
    /** sourceItems under the name FilterFragment reads. */
    val posters: List<Poster> get() = sourceItems
    val rows = ArrayList<GridRow>()

    /**
     * These are the ad setting and interval the current rows were built with, and appendPosters
     * compares fresh values against them to choose an incremental or a full rebuild.
     */
    var gridNativeEnabled = false
    var spanCount = 12

    override fun getItemCount() = rows.size

    /**
     * Type 1 marks an ad row and 0 a poster row, and onCreateViewHolder picks the holder by the
     * same numbers.
     */
    override fun getItemViewType(position: Int): Int {
        return if (rows[position] is AdRow) 1 else 0
    }

    fun notifyItemsFrom(start: Int) {
        val size = sourceItems.size
        val adsEnabled = gridNativeEnabled
        val span = spanCount
        val ctx = MultiActionHandler(3, this)

        // This rejects a negative start, a start past the end of sourceItems or a non-positive
        // span; a start equal to the size is allowed and adds nothing.
        if (start < 0 || size < start || span <= 0) throw IllegalArgumentException("Failed requirement.")

        var i = start
        while (i < size) {
            // An ad row goes in front of every full group of posters
            if (adsEnabled && i > 0 && i % span == 0) {
                // With span 12, i = 12 gives rowIndex 1 and slot 0, and i = 24 gives slot 1, so ad
                // slots are numbered from zero.
                val rowIndex = i / span
                ctx.invoke(-1, rowIndex - 1)
            }
            ctx.invoke(i, -1)
            i++
        }
    }

    fun appendPosters(posters: List<Poster>) {
        // The snapshot is taken before any change so that a full rebuild can be diffed against
        // what the RecyclerView currently shows.
        val before = rows.toList()

        // An empty list changes nothing and sends no notification.
        if (posters.isEmpty()) return

        val beforeSize = sourceItems.size
        val beforeTotal = rows.size

        sourceItems.addAll(posters)

        val adsNow = AdManager.hasAds("grid_native")
        // The interval falls back to 12 when it is not positive and is then raised to at least 6:
        // 0 becomes 12, 4 becomes 6 and 20 stays 20.
        val spanNow = AdManager.config.force.gridNativeEvery.let { if (it > 0) it else 12 }.let { if (it < 6) 6 else it }

        val adsChanged = gridNativeEnabled != adsNow
        val spanChanged = spanCount != spanNow

        // Ad settings unchanged: only the new posters are appended
        if (!adsChanged && !spanChanged) {
            notifyItemsFrom(beforeSize)
            // rows.size minus the old row count is the number of rows added during
            // notifyItemsFrom, and they are reported as inserted after the old last row.
            notifyItemRangeInserted(beforeTotal, rows.size - beforeTotal)
            return
        }

        // fallback full recompute
        rows.clear()
        gridNativeEnabled = AdManager.hasAds("grid_native")
        spanCount = AdManager.config.force.gridNativeEvery.let { if (it > 0) it else 12 }.let { if (it < 6) 6 else it }

        notifyItemsFrom(0)
        val after = rows.toList()
        // New ad settings can shift every ad row, so the whole list is diffed against the
        // snapshot; passing false turns off move detection.
        DiffUtil.calculateDiff(ItemDiffCallback(before, after, 0), false)
            .dispatchUpdatesTo(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            1 -> FrameViewHolder(AdItemBinding.inflate(inflater, parent))
            else -> ConstraintViewHolder(this, ConstraintBinding.inflate(inflater, parent))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when (val item = rows[position]) {

            is PosterRow -> {

                val poster = item.poster
                val h = holder as ConstraintViewHolder
                val b = h.binding
                val itemView = b.root
                CardLoader.prepare(itemView, poster.id)

                val context = b.root
                val imageView = b.posterImage

                // The measured width is used first, then a positive layout width (MATCH_PARENT and
                // WRAP_CONTENT are negative and are skipped), then 120 dp. Height follows the same
                // order with 172 dp, so a holder that is not yet laid out still gets a concrete
                // load size.
                val targetWidth = b.posterImage.width.takeIf { it > 0 }
                    ?: b.posterImage.layoutParams?.width?.takeIf { it > 0 }
                    ?: ViewUtils.dpToPx(context.context, 120f)

                val targetHeight = b.posterImage.height.takeIf { it > 0 }
                    ?: b.posterImage.layoutParams?.height?.takeIf { it > 0 }
                    ?: ViewUtils.dpToPx(context.context, 172f)

                b.title.text = poster.primaryTitle
                b.subtitle.text = poster.subtitle

                // The rating is shown only for a positive score and is formatted with Locale.US,
                // so the decimal separator is a dot: 8.0 shows as ★ 8.0.
                if (poster.imdb > 0) {
                    b.rating.text = String.format(Locale.US, "★ %.1f", poster.imdb)
                    ViewUtils.setVisible(b.rating, true)
                } else {
                    ViewUtils.setVisible(b.rating, false)
                }

                // A blank or whitespace-only label hides the label view.
                if (!poster.label.isBlank()) {
                    b.label.text = poster.label
                    ViewUtils.setVisible(b.label, true)
                } else {
                    ViewUtils.setVisible(b.label, false)
                }

                UiUtils.bindPosterType(b.posterType, poster)
                UiUtils.bindAiringStatus(b.airingStatus, poster)

                val v = h.owner

                h.itemView.setOnClickListener(DispatchClickListener(v, 16, poster))

                if (v.longClickHandler != null) {
                    h.itemView.setOnLongClickListener(LongClickAction(v, poster, 0))
                }

                CardLoader.load(
                    root = context,
                    image = imageView,
                    key = poster.id,
                    text = UiUtils.getPosterImage(poster),
                    width = targetWidth,
                    height = targetHeight,
                )
            }

            is AdRow -> {

                val h = holder as FrameViewHolder
                val ctx = h.itemView.context
                // Ads are attached only when the holder's context is an Activity; otherwise the ad
                // row binds nothing.
                val activity = ctx as? Activity ?: return

                val adManager = AdManager.instance
                val view = h.binding
                val container = view.adContainer
                val itemView = view.root

                // The row and its container are registered before attachAds places the grid_native
                // ad into the container.
                AdManager.registerRow(itemView, container)

                adManager.attachAds(activity, "grid_native", view.adContainer)
            }
        }
    }

    /**
     * Always rebuilds every row with freshly read ad settings and diffs the result against the
     * previous rows, so rows that did not change stay in place.
     */
    fun replacePosters(posters: List<Poster>) {

        val before = rows.toList()

        sourceItems.clear()
        sourceItems.addAll(posters)

        rows.clear()

        gridNativeEnabled = AdManager.hasAds("grid_native")
        spanCount = AdManager.config.force.gridNativeEvery.let { if (it > 0) it else 12 }.let { if (it < 6) 6 else it }

        notifyItemsFrom(0)
        val after = rows.toList()

        DiffUtil.calculateDiff(ItemDiffCallback(before, after, 0), false)
            .dispatchUpdatesTo(this)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is ConstraintViewHolder) {
            val b = holder.binding
            val itemView = b.root

            // CardLoader state for the item is cleared before the image view's own loader and
            // Glide requests are cancelled.
            CardLoader.clear(itemView)

            // release image references
            val imageView = holder.binding.posterImage
            ImageLoader.cancelRequest(imageView)

            // Glide is cleared through the application-level request manager rather than one tied
            // to the view's own context.
            Glide.with(imageView.context.applicationContext).clear(imageView)
            imageView.setImageDrawable(null)
        }
    }

}
