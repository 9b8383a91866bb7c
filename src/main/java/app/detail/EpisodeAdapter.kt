/*
 * Feeds a RecyclerView of episodes whose rows come from a lookup function, with an optional native
 * ad row spliced in at position 5. Adapter positions and episode indexes differ by that ad slot,
 * so toAdapterPosition and toEpisodeIndex translate between them, and every bind and change
 * notification passes through them. setEpisodes replaces the count and lookup, recomputes the ad
 * slot and sends the matching insert, remove and change notifications. Each episode row uses a
 * full or a compact layout chosen by defaultItemType. When the lookup has no episode for a row's
 * index, the row shows a fallback state that clicks through to EpisodeRetryAction.
 */
package app.detail

import androidx.core.content.ContextCompat

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads.AdManager
import app.artwork.MediaUtils
import app.artwork.ViewUtils
import app.channelfilter.AdViewHolder
import app.binding.EpisodeItemBinding
import app.episodes.EpisodeLookup
import appset.client.AdItemBinding
import app.library.SessionStore
import app.account.MultiActionHandler
import com.bumptech.glide.Glide
import com.google.android.gms.internal.ads.xc
import androidx.viewbinding.ViewBindings
import com.google.android.material.imageview.ShapeableImageView
import com.garvenix.orgs.data.model.Episode
import com.garvenix.orgs.R

class EpisodeAdapter(
    val onPosterClick: (Any?) -> Any?,
    val onRetryClick: (Any?) -> Any?,
    val onSelectionChanged: MultiActionHandler,
    val isSelectedFn: (Any?) -> Any?,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Episode count from setEpisodes; the item count adds the ad slot on top of it.
     */
    var totalEpisodes = 0
    /**
     * View type for every non-ad row: 1 selects the compact layout, and any other value except 9
     * selects the full one.
     */
    var defaultItemType = 0
    /**
     * Position of the ad slot, and also the first episode index whose adapter position shifts by
     * one.
     */
    val insertionIndex = 5
    /**
     * Prefix for the description fallback when an episode has no description.
     */
    var seasonTitle = ""

    var episodeLookup: EpisodeLookup = { null }
    /**
     * Adapter positions that hold ad rows; updatePlaceholders keeps at most one, at
     * insertionIndex.
     */
    val placeholderPositions = HashSet<Int>()

    /**
     * Example: 10 episodes with ads available gives 11 items; with 5 or fewer episodes no ad is
     * added.
     */
    override fun getItemCount(): Int = totalEpisodes + placeholderPositions.size

    override fun getItemViewType(i: Int): Int {
        // 9 is reserved for the ad row, and onCreateViewHolder maps it to AdViewHolder.
        return if (placeholderPositions.contains(i)) 9 else defaultItemType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        if (holder is AdViewHolder) {
            val activity = holder.itemView.context as? Activity
            activity?.let {
                val wrapper = holder.binding
                val leftSlot = wrapper.root as FrameLayout
                val rightSlot = wrapper.adContainer as FrameLayout
                // The slots are registered before ads are attached for the "under_poster_native"
                // placement.
                AdManager.registerRow(leftSlot, rightSlot)
                AdManager.attachAds(activity, "under_poster_native", wrapper.adContainer as FrameLayout)
            }
        } else if (holder is EpisodeViewHolder) {
            val item = holder.adapter.getEpisodeItem(i)
            val wrapper = holder.binding

            // The lookup has no episode here yet, so every field a recycled holder might still
            // carry is reset before the fallback state is shown.
            if (item == null) {
                // Clearing both the Glide request and the drawable keeps a recycled holder from
                // showing the previous episode's thumbnail.
                Glide.with(wrapper.thumbnail).clear(wrapper.thumbnail)
                wrapper.thumbnail.setImageDrawable(null)
                (wrapper.container as LinearLayout).apply {
                    // Dropping the tag means FocusBorderDecoration, which matches rows by this tag
                    // key, cannot outline an empty row.
                    setTag(2131363374, null)
                }
                val episodeIndex = holder.adapter.toEpisodeIndex(i)
                val selected = holder.adapter.isSelectedFn.invoke(episodeIndex) as Boolean

                wrapper.numberText.apply {
                    // isSelectedFn's result for this episode index chooses between the two label
                    // strings.
                    setText(if (selected) 2131887390 else 2131886433)
                }
                ViewUtils.setVisible(wrapper.titleText, false)
                ViewUtils.setVisible(wrapper.durationText, false)
                wrapper.descriptionText.text = ""

                (wrapper.actionButton as ImageView).apply {
                    isEnabled = false
                    // Removing the old listener as well as disabling the button stops a stale
                    // episode's action from firing.
                    setOnClickListener(null)
                }
                (wrapper.container as LinearLayout).setOnClickListener(EpisodeRetryAction(holder.adapter, i, 0))
            } else {
                val episode = item.episode
                (wrapper.actionButton as ImageView).isEnabled = true

                val layout = wrapper.container as LinearLayout
                val context = layout.context
                val isWatched = SessionStore.isWatched(episode.id)

                // FocusBorderDecoration compares this tag against its targetTag to find the row it
                // outlines.
                layout.setTag(2131363374, episode.id)
                MediaUtils.loadThumbnail(wrapper.thumbnail, episode.image)

                // Formatted with the episode number and reused both for the label and for the
                // description fallback.
                val numberStr = context.getString(2131886428, item.number)
                var label = numberStr
                if (isWatched) {
                    // Watched episodes get a separator and a second string appended, and a
                    // different text colour.
                    label = numberStr + " \u00b7 " + context.getString(2131886458)
                }
                wrapper.numberText.apply {
                    text = label
                    setTextColor(ContextCompat.getColor(context, if (isWatched) R.color.action_color else R.color.accent_color))
                }

                val trimmedTitle = episode.title.trim()
                // The title is shown only when it is non-blank and does not contain a fixed
                // substring; the check is case-sensitive because ignoreCase is false.
                val isTitleVisible = trimmedTitle.isNotEmpty() && !trimmedTitle.contains("\u0627\u0644\u062d\u0644\u0642\u0629", false)

                wrapper.titleText.apply {
                    ViewUtils.setVisible(this, isTitleVisible)
                    if (isTitleVisible) text = trimmedTitle
                }

                // Fall back to the season title and episode number when there is no description
                val trimmedDesc = episode.description.trim()
                // Example: blank description with seasonTitle "Season 2" gives "Season 2 "
                // followed by numberStr; with a blank seasonTitle, numberStr alone.
                val middleText = if (trimmedDesc.isEmpty()) {
                    if (!holder.adapter.seasonTitle.isBlank()) {
                        holder.adapter.seasonTitle + " " + numberStr
                    } else {
                        numberStr
                    }
                } else {
                    trimmedDesc
                }

                wrapper.descriptionText.text = middleText

                val trimmedDuration = episode.duration.trim()

                wrapper.durationText.apply {
                    // A blank duration hides the view, and its old text is left untouched.
                    ViewUtils.setVisible(this, trimmedDuration.isNotEmpty())
                    if (trimmedDuration.isNotEmpty()) text = trimmedDuration
                }

                // One listener class serves every row; the mode argument tells the cases apart: 0
                // for the full row, 1 for its action button and 2 for the compact row.
                layout.setOnClickListener(
                    EpisodeClickListener(holder.adapter, item, 0)
                )

                (wrapper.actionButton as ImageView).setOnClickListener(
                    EpisodeClickListener(holder.adapter, item, 1)
                )
            }
        } else if (holder is RetryViewHolder) {
            val item = holder.adapter.getEpisodeItem(i)
            val wrapper = holder.binding
            // The compact layout's version of the empty state, using mode 1 for its retry click.
            if (item == null) {
                (wrapper.H as LinearLayout).apply {
                    setTag(2131363374, null)
                }
                val episodeIndex = holder.adapter.toEpisodeIndex(i)
                val selected = holder.adapter.isSelectedFn.invoke(episodeIndex) as Boolean

                (wrapper.K as TextView).apply {
                    text = if (selected) "\u21bb" else "\u2026"
                }
                (wrapper.H as LinearLayout).apply {
                    val selectedNow = holder.adapter.isSelectedFn.invoke(holder.adapter.toEpisodeIndex(i)) as Boolean
                    contentDescription = context.getString(if (selectedNow) 2131887390 else 2131886433)
                    ViewUtils.setVisible(wrapper.I as TextView, false)
                    (wrapper.J as LinearLayout).setBackgroundResource(2131230927)
                }

                (wrapper.H as LinearLayout).setOnClickListener(EpisodeRetryAction(holder.adapter, i, 1))
            } else {
                val episode = item.episode
                val isWatched = SessionStore.isWatched(episode.id)

                (wrapper.H as LinearLayout).apply {
                    contentDescription = context.getString(2131886428, item.number)
                }

                val id = episode.id
                (wrapper.H as LinearLayout).setTag(2131363374, id)

                val context = (wrapper.H as LinearLayout).context
                (wrapper.K as TextView).text = context.getString(2131887640, item.number)

                // The watched marker and the background variant both follow SessionStore's watched
                // state.
                ViewUtils.setVisible(wrapper.I as TextView, isWatched)
                (wrapper.J as LinearLayout).setBackgroundResource(
                    if (isWatched) 2131230928 else 2131230927
                )

                (wrapper.H as LinearLayout).setOnClickListener(
                    EpisodeClickListener(holder.adapter, item, 2)
                )
            }
        }

        // Runs for every non-ad bind, loaded or not, reporting the row's episode index with false
        // to onSelectionChanged.
        if (holder !is AdViewHolder) {
            val episodeIndex = toEpisodeIndex(i)
            onSelectionChanged.invoke(episodeIndex, false)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        when (i) {
            // Compact layout: both child views must exist, otherwise a NullPointerException names
            // whichever lookup failed.
            1 -> {
                val view = inflater.inflate(2131558527, parent, false)
                val statusText = ViewBindings.findChildViewById<TextView>(view, R.id.status_text)
                if (statusText != null) {
                    val errorText = ViewBindings.findChildViewById<TextView>(view, R.id.error_text)
                    if (errorText != null) {
                        val binding = xc(view as LinearLayout, statusText, view, errorText)
                        return RetryViewHolder(this, binding)
                    }
                }
                throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(
                    if (statusText == null) 2131362433 else 2131363253
                ))
            }
            9 -> {
                val binding = AdItemBinding.inflate(inflater, parent)
                return AdViewHolder(binding)
            }
            else -> {
                // Full layout: the six required children are looked up in turn, and a binding is
                // built only when all of them exist.
                val view = inflater.inflate(2131558526, parent, false)
                val numText = ViewBindings.findChildViewById<TextView>(view, R.id.num_text)
                if (numText != null) {
                    val poster = ViewBindings.findChildViewById<ImageView>(view, R.id.poster_3)
                    if (poster != null) {
                        val watchedIcon = ViewBindings.findChildViewById<TextView>(view, R.id.watched_icon)
                        if (watchedIcon != null) {
                            val downloadIcon = ViewBindings.findChildViewById<TextView>(view, R.id.download_icon)
                            if (downloadIcon != null) {
                                val durationText = ViewBindings.findChildViewById<TextView>(view, R.id.status_text)
                                if (durationText != null) {
                                    val playerView = ViewBindings.findChildViewById<ShapeableImageView>(view, R.id.player_view_3)
                                    if (playerView != null) {
                                        val binding = EpisodeItemBinding(view as LinearLayout, numText, poster, watchedIcon, downloadIcon, durationText, playerView)
                                        return EpisodeViewHolder(this, binding)
                                    }
                                }
                            }
                        }
                    }
                }
                // Repeats the lookups so that the message names the first missing id.
                throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(
                    when {
                        numText == null -> 2131362428
                        ViewBindings.findChildViewById<View>(view, R.id.poster_3) == null -> R.id.poster_3
                        ViewBindings.findChildViewById<View>(view, R.id.watched_icon) == null -> R.id.watched_icon
                        ViewBindings.findChildViewById<View>(view, R.id.download_icon) == null -> R.id.download_icon
                        ViewBindings.findChildViewById<View>(view, R.id.status_text) == null -> R.id.status_text
                        else -> 2131362438
                    }
                ))
            }
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {}

    // Episode index to adapter position, skipping the ad slot
    fun toAdapterPosition(i: Int): Int {
        // Example with the ad slot at 5: episode 4 maps to 4, episode 5 to 6 and episode 9 to 10;
        // without ads, positions equal indexes.
        var offset = 0
        if (placeholderPositions.isNotEmpty() && i >= insertionIndex) {
            offset = 1
        }
        return i + offset
    }

    // Adapter position to episode index, discounting ad slots before it
    fun toEpisodeIndex(i: Int): Int {
        // Example: position 6 has one ad slot below it, so it maps to episode 5; a negative result
        // is clamped to 0.
        val shift = placeholderPositions.count { it < i }
        val index = i - shift
        return if (index >= 0) index else 0
    }

    /**
     * Example: i=3, i1=4 covers episodes 3..6, that is positions 3..7, so 5 items change,
     * including the ad row; a count of zero or less does nothing.
     */
    fun notifyEpisodesChanged(i: Int, i1: Int) {
        if (i1 <= 0) return
        val adapterPos = toAdapterPosition(i)
        notifyItemRangeChanged(adapterPos, toAdapterPosition(i + i1 - 1) - adapterPos + 1)
    }

    fun updatePlaceholders() {
        // Cleared first, so repeated calls never add a second slot.
        placeholderPositions.clear()
        if (!AdManager.hasAds("under_poster_native")) return
        // An ad needs more than insertionIndex episodes, so it always has episodes on both sides
        // of it.
        if (totalEpisodes <= insertionIndex) return
        placeholderPositions.add(insertionIndex)
    }

    fun setEpisodes(count: Int, lookup: EpisodeLookup) {
        // The old count must be read before totalEpisodes and the ad slot change.
        val oldCount = itemCount
        totalEpisodes = count
        episodeLookup = lookup
        updatePlaceholders()

        val newCount = itemCount
        // Example: 11 items falling to 4 (4 episodes, no ad) removes 7 items at position 4 and
        // then changes 0..3; going from 0 to 11 inserts 11 items at 0 and sends no change.
        if (newCount < oldCount) {
            notifyItemRangeRemoved(newCount, oldCount - newCount)
        }
        if (newCount > oldCount) {
            notifyItemRangeInserted(oldCount, newCount - oldCount)
        }
        // The overlapping range is rebound because the new lookup may return different episodes
        // for the same positions.
        if (minOf(oldCount, newCount) > 0) {
            notifyItemRangeChanged(0, minOf(oldCount, newCount))
        }
    }

    /**
     * Returns null for ad positions and for indexes with no Episode; otherwise it pairs the
     * episode with its own number.
     */
    fun getEpisodeItem(i: Int): EpisodeRow? {
        if (placeholderPositions.contains(i)) return null
        val episode = episodeLookup.invoke(toEpisodeIndex(i)) as Episode?
        return episode?.let { EpisodeRow(it.number, episode) }
    }
}
