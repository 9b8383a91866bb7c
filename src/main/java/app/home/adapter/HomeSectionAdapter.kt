/*
 * Shows a mixed list of search and home rows in a RecyclerView. getItemViewType maps each
 * SearchItem subtype to a view-type constant. onCreateViewHolder builds the matching holder, and
 * onBindViewHolder fills it from the item at that position. The adapter owns items and query, and
 * nothing here calls a notify method, so whoever changes them must notify the adapter. Poster
 * cards call CardLoader.prepare before their fields are set and CardLoader.load last, with the
 * same key both times. onViewRecycled clears that card state and stops the pulsing animation on
 * loading rows.
 */
package app.home.adapter

import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.databinding.ConstraintBinding
import app.header.HeaderBinding
import app.home.ClickDispatcher
import app.home.util.HomeUtils
import app.rows.MessageBinding
import app.rows.SkeletonBinding
import app.suggestions.SuggestionBinding
import app.trending.RowBinding
import app.ui.AnimatorUpdateHandler
import app.ui.handlers.ClickHandler
import app.ui2.CardLoader
import app.ui2.Chip2
import app.ui2.UiUtils
import app.artwork.dpToPx
import app.artwork.setVisible as visible
import com.google.android.material.imageview.ShapeableImageView
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import com.garvenix.orgs.R

/**
 * Every holder that takes an adapter argument is built with this instance, so holder.owner in the
 * bind code below is this adapter.
 */
class HomeSectionAdapter(
    @JvmField
    val topPostersCallback: SearchCallback,
    @JvmField
    val cellCallback: SearchCallback,
    @JvmField
    val searchCallback: SearchCallback,
    @JvmField
    val seeAllCallback: SearchCallback,
    val headerCallback: SearchAction,
    val trendingCallback: SearchCallback,
    val genreCallback: SearchCallback,
    @JvmField
    val moreCallback: SearchCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backing list indexed by adapter position. getItemCount, getItemViewType and onBindViewHolder
     * all read it, so changing it without a matching notify makes positions point at the wrong
     * item or past the end.
     */
    val items = ArrayList<SearchItem>()
    /**
     * Only suggestion rows read this. They trim it first, so an empty or all-space query shows the
     * term with no styling.
     */
    var query = ""
    /**
     * Set of loading-row holders whose animator was started. The WeakHashMap holds its keys
     * weakly, so membership alone does not keep a holder alive.
     */
    @JvmField
    val animatingHolders = Collections.newSetFromMap(WeakHashMap<AnimatedViewHolder, Boolean>())

    override fun getItemCount(): Int = items.size
    /**
     * The else branch throws, as a when over a sealed type would, so a new SearchItem subtype
     * fails here until it gets a type. Suggestion maps to 11, which onCreateViewHolder handles in its
     * final else branch.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is Filters -> TYPE_FILTERS
            is TopResult -> TYPE_TOP_RESULT
            is Header -> TYPE_HEADER
            is Channels -> TYPE_CHANNELS
            is Cell -> TYPE_POSTER
            is Chips -> TYPE_CHIPS
            is Hot -> TYPE_TRENDING
            is Tiles -> TYPE_TILES
            is RecentSearches -> TYPE_RECENT
            is EmptyItem -> TYPE_HEADER_SKELETON
            is LoadingItem -> TYPE_LOADING
            is Suggestion -> TYPE_SUGGESTION
            is Empty -> TYPE_EMPTY
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /**
     * Some types return at once from a binding's own inflate call. The rest inflate a layout by
     * resource id, check each required child in a fixed order, and throw NullPointerException
     * naming the first one absent. A broken layout therefore fails when the holder is created, not
     * later while binding.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        when (viewType) {
            // Five row types share the CarouselBinding.inflate call. The holder class wrapping the result decides
            // how onBindViewHolder treats the row.
            TYPE_FILTERS -> return SecondCarouselViewHolder(this, CarouselBinding.inflate(inflater, parent))
            TYPE_TOP_RESULT -> {
                val view = inflater.inflate(2131558563, parent, false)
                // Each required child is looked up in turn; missingId names the one that was not found.
                var missingId = 2131363424
                // This first child is required but is not passed to the binding; only its presence
                // is tested.
                if (view.findViewById<TextView>(R.id.home_section_adapter_4) != null) {
                    missingId = 2131363426
                    val typeLabel = view.findViewById<TextView>(R.id.type_label)
                    if (typeLabel != null) {
                        missingId = 2131363427
                        val moreButton = view.findViewById<ImageView>(R.id.more_button)
                        if (moreButton != null) {
                            missingId = 2131363428
                            val posterImage = view.findViewById<ShapeableImageView>(R.id.poster_image_2)
                            if (posterImage != null) {
                                missingId = 2131363429
                                val ratingText = view.findViewById<TextView>(R.id.rating_text_2)
                                if (ratingText != null) {
                                    missingId = 2131363431
                                    val subtitleText = view.findViewById<TextView>(R.id.subtitle_text)
                                    if (subtitleText != null) {
                                        missingId = 2131363432
                                        val titleText = view.findViewById<TextView>(R.id.title_text_4)
                                        if (titleText != null) {
                                            missingId = 2131363433
                                            val yearText = view.findViewById<TextView>(R.id.year_text)
                                            if (yearText != null) {
                                                // ConstraintBinding is also used for poster cells,
                                                // which are inflated differently. Its paired field
                                                // names, such as titleOrRating, let each holder read
                                                // the role its own layout supplies, so swapping
                                                // arguments here puts text in the wrong view.
                                                val binding = ConstraintBinding(
                                                    view as LinearLayout, typeLabel, moreButton, posterImage,
                                                    ratingText, subtitleText, titleText, yearText
                                                )
                                                return FooterViewHolder(this, binding)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Reached only when a lookup returned null. missingId then holds the last id
                // assigned, which is the child that was missing.
                throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
            }
            TYPE_HEADER -> {
                val view = inflater.inflate(2131558558, parent, false)
                // The section header needs both a title text and an action text child.
                var missingId = 2131362597
                val titleView = view.findViewById<TextView>(R.id.title_view_3)
                if (titleView != null) {
                    missingId = 2131362598
                    val actionView = view.findViewById<TextView>(R.id.action_view)
                    if (actionView != null) {
                        return ShelfViewHolder(this, HeaderRowBinding(view as LinearLayout, titleView, actionView))
                    }
                }
                throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
            }
            TYPE_CHANNELS -> return NestedListViewHolder(this, CarouselBinding.inflate(inflater, parent))
            TYPE_POSTER -> return BannerViewHolder(this, ConstraintBinding.inflate(inflater, parent))
            TYPE_CHIPS -> return FirstCarouselViewHolder(this, CarouselBinding.inflate(inflater, parent))
            TYPE_TRENDING -> {
                val view = inflater.inflate(2131558535, parent, false)
                var missingId = 2131362650
                val rankBadge = view.findViewById<TextView>(R.id.rank_badge)
                if (rankBadge != null) {
                    missingId = 2131362651
                    val subtitle = view.findViewById<TextView>(R.id.subtitle_2)
                    if (subtitle != null) {
                        missingId = 2131362652
                        val title = view.findViewById<TextView>(R.id.home_section_adapter_title_2)
                        if (title != null) {
                            missingId = 2131362653
                            val trendingLabel = view.findViewById<TextView>(R.id.trending_label)
                            if (trendingLabel != null) {
                                val binding = RowBinding(view as LinearLayout, rankBadge, subtitle, title, trendingLabel)
                                return ChipViewHolder(this, binding)
                            }
                        }
                    }
                }
                throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
            }
            // EmptyStateViewHolder is one of the two holders built without this adapter, so it has
            // no owner to call back into.
            TYPE_TILES -> return EmptyStateViewHolder(CarouselBinding.inflate(inflater, parent))
            TYPE_RECENT -> return GenreViewHolder(this, CarouselBinding.inflate(inflater, parent))
            TYPE_HEADER_SKELETON -> {
                val view = inflater.inflate(2131558557, parent, false)
                var missingId = 2131363556
                // Both image children must exist, but neither is kept, since HeaderBinding is
                // given only the root.
                if (view.findViewById<ImageView>(R.id.home_section_adapter_5) != null) {
                    missingId = 2131363558
                    if (view.findViewById<ImageView>(R.id.home_section_adapter_6) != null) {
                        return HeaderViewHolder(this, HeaderBinding(view as LinearLayout))
                    }
                }
                throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
            }
            TYPE_LOADING -> {
                val view = inflater.inflate(2131558560, parent, false)
                var missingId = 2131363217
                // The placeholders are not cast, so a view of any type passes the check.
                val firstPlaceholder = view.findViewById<View>(R.id.first_placeholder)
                if (firstPlaceholder != null) {
                    missingId = 2131363218
                    val secondPlaceholder = view.findViewById<View>(R.id.second_placeholder)
                    if (secondPlaceholder != null) {
                        missingId = 2131363219
                        val thirdPlaceholder = view.findViewById<View>(R.id.third_placeholder)
                        if (thirdPlaceholder != null) {
                            val binding = SkeletonBinding(
                                view as ConstraintLayout, firstPlaceholder, secondPlaceholder, thirdPlaceholder
                            )
                            return AnimatedViewHolder(this, binding)
                        }
                    }
                }
                throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
            }
            TYPE_EMPTY -> {
                val view = inflater.inflate(2131558554, parent, false)
                var missingId = 2131362412
                // Only this first text child is bound. The second is checked for presence and then
                // ignored.
                val textView = view.findViewById<TextView>(R.id.text_view)
                if (textView != null) {
                    missingId = 2131362414
                    if (view.findViewById<TextView>(R.id.home_section_adapter) != null) {
                        return SingleRowViewHolder(MessageBinding(view as LinearLayout, textView))
                    }
                }
                throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
            }
            else -> {
                val view = inflater.inflate(2131558556, parent, false)
                var missingId = 2131363325
                // The image child is required but is not passed to SuggestionBinding.
                if (view.findViewById<ImageView>(R.id.home_section_adapter_3) != null) {
                    missingId = 2131363332
                    val badgeView = view.findViewById<TextView>(R.id.badge_view_2)
                    if (badgeView != null) {
                        missingId = 2131363333
                        val textView = view.findViewById<TextView>(R.id.text_view_2)
                        if (textView != null) {
                            return ProgressViewHolder(this, SuggestionBinding(view as LinearLayout, badgeView, textView))
                        }
                    }
                }
                throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
            }
        }
    }

    /**
     * Dispatches on the holder class and casts the item to the subtype its view type implies. The
     * cast holds because each subtype pairs with exactly one holder. If items changed between
     * creation and binding without a notify, the cast throws ClassCastException.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when (holder) {
            is SecondCarouselViewHolder -> {
                val row = item as Filters
                // Each label is passed as both Chip2 arguments, and row.selected picks the marked
                // chip.
                holder.adapter.updateChips(row.selected, row.labels.map { Chip2(it, it) })
            }
            is FooterViewHolder -> {
                val binding = holder.binding
                val root = binding.rootOrTitle as LinearLayout
                val context = root.context
                val item2 = (item as TopResult).poster
                // The key joins the poster id and its image, so a new image for the same id gives
                // a new key. For example, id 42 with image a.jpg gives search:top:42:a.jpg.
                val key = "search:top:${item2.id}:${UiUtils.getPosterImage(item2)}"
                CardLoader.prepare(root, key)
                // A blank display title falls back to titleEn.
                val title = item2.primaryTitle.ifBlank { item2.titleEn }
                (binding.titleOrRating as TextView).text = title
                val displaySubtitle = item2.subtitle
                // Falls back to the first 60 characters of the description. The view hides only
                // when both are blank, so a blank subtitle with a 200-character description shows
                // 60 characters.
                val subtitle = displaySubtitle.ifBlank { item2.description.take(60) }
                val subtitleView = binding.subtitleOrLabel as TextView
                subtitleView.text = subtitle
                subtitleView.visible(displaySubtitle.isNotBlank() || item2.description.isNotBlank())
                // Locale.US keeps a dot as the decimal mark whatever the device locale. For
                // example, 7.25 becomes "★ 7.3". The view hides for 0 or below.
                val rating = String.format(Locale.US, "★ %.1f", item2.imdb)
                val ratingView = binding.ratingOrType as TextView
                ratingView.text = rating
                ratingView.visible(item2.imdb > 0.0)
                // A year of 0 or less gives an empty string and a hidden view.
                val year = if (item2.year > 0) item2.year.toString() else ""
                val yearView = binding.yearOrSubtitle as TextView
                yearView.text = year
                yearView.visible(item2.year > 0)
                val type = HomeUtils.posterTypeLabel(item2)
                val typeView = binding.typeOrStatus as TextView
                typeView.text = type
                typeView.visible(type.isNotBlank())
                (binding.moreOrRoot as ImageView).setOnClickListener(PosterClickListener(holder.owner, item2, 2))
                root.setOnClickListener(PosterClickListener(holder.owner, item2, 3))
                CardLoader.load(root, binding.poster as ShapeableImageView, key, UiUtils.getPosterImage(item2))
            }
            is ShelfViewHolder -> {
                val row = item as Header
                val binding = holder.binding
                (binding.title as TextView).text = row.text
                val action = binding.action as TextView
                val actionKey = row.actionKey
                // A null or blank actionKey hides the action. Otherwise the action shows
                // row.action and passes the key to ClickDispatcher on click.
                if (actionKey == null || actionKey.isBlank()) {
                    action.visibility = View.GONE
                } else {
                    action.text = row.action
                    action.visibility = View.VISIBLE
                    action.setOnClickListener(ClickDispatcher(holder.owner, 15, actionKey))
                }
            }
            is NestedListViewHolder -> {
                val adapter = holder.adapter
                val list = (item as Channels).items
                @Suppress("UNCHECKED_CAST") val current = adapter.items as ArrayList<Any?>
                // The old contents are copied before the live list is cleared, so submitServerDiff
                // gets two separate snapshots. Passing the live list as both would leave nothing
                // to compare.
                val previous = current.toList()
                current.clear()
                current.addAll(list)
                UiUtils.submitServerDiff(adapter, previous, current.toList())
            }
            is BannerViewHolder -> {
                val cell = item as Cell
                val binding = holder.binding
                val posterView = binding.poster as ShapeableImageView
                val root = binding.moreOrRoot as ConstraintLayout
                // Before the first layout pass fall back to the layout params, then to the default card size.
                val width = posterView.width.takeIf { it > 0 } ?: posterView.layoutParams?.width?.takeIf { it > 0 } ?: root.context.dpToPx(120f)
                val height = posterView.height.takeIf { it > 0 } ?: posterView.layoutParams?.height?.takeIf { it > 0 } ?: root.context.dpToPx(172f)
                val poster = cell.poster
                // The search:cell prefix keeps these keys apart from the top-result card's keys
                // for the same poster.
                val key = "search:cell:${poster.id}:${UiUtils.getPosterImage(poster)}"
                CardLoader.prepare(root, key)
                val displayTitle = poster.primaryTitle
                val titleView = binding.rootOrTitle as TextView
                titleView.text = displayTitle
                titleView.visibility = if (displayTitle.isBlank()) View.GONE else View.VISIBLE
                val subtitleView = binding.yearOrSubtitle as TextView
                subtitleView.text = poster.subtitle
                // The subtitle shows only under a visible title, so a blank title hides both
                // lines.
                subtitleView.visibility =
                    if (displayTitle.isNotBlank() && poster.subtitle.isNotBlank()) View.VISIBLE else View.GONE
                val ratingView = binding.titleOrRating as TextView
                // Unlike the top result, this rating has no star prefix. Locale.US again fixes the
                // decimal dot.
                ratingView.text = String.format(Locale.US, "%.1f", poster.imdb)
                ratingView.visible(poster.imdb > 0.0)
                // The type and airing-status views are filled entirely by the UiUtils helpers.
                UiUtils.bindPosterType(binding.ratingOrType as TextView, poster)
                UiUtils.bindAiringStatus(binding.typeOrStatus as TextView, poster)
                val labelView = binding.subtitleOrLabel as TextView
                labelView.text = poster.label
                labelView.visible(poster.label.isNotBlank())
                root.setOnClickListener(PosterClickListener(holder.owner, poster, 0))
                // Unlike the top-result card, this load passes the measured or fallback size.
                CardLoader.load(root, posterView, key, UiUtils.getPosterImage(poster), width, height)
            }
            is FirstCarouselViewHolder -> {
                val row = item as Chips
                // -1 is passed as the selection, so no chip in this row is marked.
                holder.adapter.updateChips(-1, row.labels.map { Chip2(it, it) })
            }
            is ChipViewHolder -> {
                val row = item as Hot
                val binding = holder.binding
                val root = binding.root as LinearLayout
                val context = root.context
                val rank = row.rank
                val badge = context.getString(2131887640, rank)
                val rankBadge = binding.rankBadge as TextView
                rankBadge.text = badge
                // Ranks 1 and 2 share a text colour but have different backgrounds, and rank 3
                // uses white. Any other rank, including 0 or a negative value, gets the default
                // pair.
                val (bg, fg) = when (rank) {
                    1 -> 2131230980 to ContextCompat.getColor(context, 2131100479)
                    2 -> 2131230981 to ContextCompat.getColor(context, 2131100479)
                    3 -> 2131230982 to Color.WHITE
                    else -> 2131230989 to ContextCompat.getColor(context, 2131100504)
                }
                rankBadge.setBackgroundResource(bg)
                rankBadge.setTextColor(fg)
                val poster = row.poster
                // Prefers titleAr and falls back to title when titleAr is blank.
                val title = if (poster.titleAr.isBlank()) poster.title else poster.titleAr
                (binding.title as TextView).text = title
                // Uses the poster type label, falling back to sublabel. The view hides when both
                // are blank.
                val subtitle = HomeUtils.posterTypeLabel(poster).ifBlank { poster.sublabel }
                val subtitleView = binding.subtitle as TextView
                subtitleView.text = subtitle
                subtitleView.visible(subtitle.isNotBlank())
                val trendingLabel = binding.trendingLabel as TextView
                // Shows only with a positive score and an index from 0 to 100 inclusive. The text
                // is set even when hidden: index 150 fills both strings but the label stays gone.
                trendingLabel.visible(poster.trendingScore > 0L && poster.trendingIndex in 0..100)
                trendingLabel.text = context.getString(2131887420, poster.trendingIndex)
                trendingLabel.contentDescription = context.getString(2131887421, poster.trendingIndex)
                root.setOnClickListener(PosterClickListener(holder.owner, poster, 1))
            }
            is EmptyStateViewHolder -> {
                val adapter = holder.adapter
                val list = (item as Tiles).items
                val current = adapter.items
                val previous = current.toList()
                current.clear()
                current.addAll(list)
                UiUtils.submitServerDiff(adapter, previous, current.toList())
            }
            is GenreViewHolder -> {
                val adapter = holder.adapter
                val list = (item as RecentSearches).terms
                @Suppress("UNCHECKED_CAST") val current = adapter.items as ArrayList<String?>
                val previous = current.toList()
                current.clear()
                current.addAll(list)
                UiUtils.submitServerDiff(adapter, previous, current.toList())
            }
            is HeaderViewHolder -> {
                // The cast only checks the item type; nothing is read from the item.
                item as EmptyItem
                (holder.binding.root as LinearLayout).setOnClickListener(ClickHandler(27, holder.owner))
            }
            is AnimatedViewHolder -> {
                item as LoadingItem
                // holder.animator is overwritten below, so stopAnimation runs first to deal with
                // any animator left from an earlier bind.
                holder.stopAnimation()
                holder.owner.animatingHolders.add(holder)
                // Values run from 0.35 up to 1.0 over 850 ms, then back down because of REVERSE,
                // with no end. One full cycle therefore takes 1700 ms.
                holder.animator = ValueAnimator.ofFloat(SKELETON_ALPHA_MIN, SKELETON_ALPHA_MAX).apply {
                    duration = SKELETON_ANIMATION_MS
                    repeatMode = ValueAnimator.REVERSE
                    repeatCount = ValueAnimator.INFINITE
                    interpolator = LinearInterpolator()
                    addUpdateListener(AnimatorUpdateHandler(4, holder))
                    start()
                }
            }
            is ProgressViewHolder -> {
                val suggestion = item as Suggestion
                val binding = holder.binding
                val title = binding.text as TextView
                val owner = holder.owner
                // Trimming means leading or trailing spaces in the query do not prevent a match.
                val trimmedQuery = owner.query.trim()
                val root = binding.root as LinearLayout
                val text = suggestion.term
                var display: CharSequence = text
                // Matching ignores case and styles only the first occurrence. For example, query
                // "ma" in "Batman" is found at index 3, so characters 3 and 4 become bold and
                // coloured.
                if (trimmedQuery.length != 0) {
                    val textLower = text.lowercase(Locale.US)
                    val queryLower = trimmedQuery.lowercase(Locale.US)
                    val index = textLower.indexOf(queryLower)
                    if (index >= 0) {
                        val spannable = SpannableString(display)
                        spannable.setSpan(
                            StyleSpan(Typeface.BOLD), index, trimmedQuery.length + index,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        spannable.setSpan(
                            ForegroundColorSpan(ContextCompat.getColor(root.context, 2131100473)), index,
                            trimmedQuery.length + index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        display = spannable
                    }
                }
                title.text = display
                (binding.badge as TextView).visibility = if (suggestion.isBest) View.VISIBLE else View.GONE
                // A tap passes the whole suggestion to ClickDispatcher, not just its term.
                root.setOnClickListener(ClickDispatcher(owner, 16, suggestion))
            }
            is SingleRowViewHolder -> {
                (holder.binding.text as TextView).text = (item as Empty).sub
            }
        }
    }

    /** A header's action link was tapped (ClickDispatcher kind 15), e.g. "clear_recent". */
    fun onTermClick(key: String) {
        moreCallback(key)
    }

    /** A suggestion was tapped (ClickDispatcher kind 16): its term is searched. */
    fun onSuggestionClick(term: String) {
        seeAllCallback(term)
    }

    /**
     * Runs before a holder is reused. CardLoader.clear is given every ViewGroup item view, not
     * only poster cards, so it sees the rows of every type.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is AnimatedViewHolder) holder.stopAnimation()
        (holder.itemView as? ViewGroup)?.let(CardLoader::clear)
    }

    /**
     * The view-type ids are private and only need to be distinct from each other, so renumbering
     * them affects only this class.
     */
    companion object {
        private const val TYPE_FILTERS = 0
        private const val TYPE_TOP_RESULT = 1
        private const val TYPE_HEADER = 2
        private const val TYPE_CHANNELS = 3
        private const val TYPE_POSTER = 4
        private const val TYPE_CHIPS = 5
        private const val TYPE_TRENDING = 6
        private const val TYPE_TILES = 7
        private const val TYPE_RECENT = 8
        private const val TYPE_HEADER_SKELETON = 9
        private const val TYPE_LOADING = 10
        private const val TYPE_SUGGESTION = 11
        private const val TYPE_EMPTY = 12

        /**
         * The animation range and the duration of one half cycle for loading rows.
         */
        private const val SKELETON_ALPHA_MIN = 0.35f
        private const val SKELETON_ALPHA_MAX = 1.0f
        private const val SKELETON_ANIMATION_MS = 850L
    }
}
