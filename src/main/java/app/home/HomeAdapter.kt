/*
 * Adapts one homogeneous home-screen row to a RecyclerView, where every position shares the single
 * view type chosen by the last setItems call. setItems maps a type string to a view type, stores
 * the layout flags and swaps the item list. onCreateViewHolder then inflates the matching binding,
 * and onBindViewHolder casts each item to the model its holder expects and fills the card. Images
 * go through CardLoader: each bind first prepares the root with a scope key, then loads into that
 * scope, and onViewRecycled clears the loader state for recycled rows.
 */
package app.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.artwork.MediaUtils
import app.artwork.ViewUtils
import app.bindings.GridViewBinding
import app.data.HomeLayoutCache
import app.databinding.ItemBinding
import app.databinding.ReportViewBinding
import app.download.ActionThunk
import app.jobs.DispatchClickListener
import app.task3.CardBinding
import app.tasks.Schismatic
import app.diagnostics.CallbackDispatcher
import app.ui2.CardLoader
import app.ui2.UiUtils
import app.binding.EpisodeItemBinding
import com.garvenix.orgs.R
import com.garvenix.orgs.data.Library.Progress
import com.garvenix.orgs.data.model.Actor
import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.data.model.Company
import com.garvenix.orgs.data.model.HomeButton
import com.garvenix.orgs.data.model.Match
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.data.model.Slide

class HomeAdapter(
    val onPoster: (Any?) -> Unit,
    val onSlide: (Any?) -> Unit,
    val onActor: (Any?) -> Unit,
    val onCompany: (Any?) -> Unit,
    val onCarry: (Any?) -> Unit,
    val onMatch: (Any?) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Convenience form for rows that only need poster, slide and actor callbacks; the company,
     * carry and match callbacks become no-op lambdas.
     */
    constructor(
        onPoster: (Any?) -> Unit,
        onSlide: (Any?) -> Unit,
        onActor: (Any?) -> Unit
    ) : this(onPoster, onSlide, onActor, {}, {}, {})

    /**
     * Holds mixed model types; each holder branch casts to its own type, and an item of another
     * type, or null, leaves the holder as it was.
     */
    val items = ArrayList<Any?>()
    var viewType = VT_POSTER
    var compactLayout = false
    /**
     * When positive, the first visibleLimit poster cards show a numbered badge, and all poster
     * cards switch to a stripped one-line layout.
     */
    var visibleLimit = 0
    /**
     * Read by the button holder's binding call as holder.adapter.loadTag.
     */
    var loadTag = "quiet"
    var pendingHolder: ((Any) -> Unit)? = null
    var focusedHolder: ((Any) -> Unit)? = null

    override fun getItemCount() = items.size
    /**
     * Ignores position, so all rows use the view type from the last setItems call.
     */
    override fun getItemViewType(position: Int) = viewType

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // getOrNull returns null for an out-of-range position, so a stale bind after the list
        // shrinks does nothing.
        val item = items.getOrNull(position) ?: return
        when (holder) {
            is LoadingViewHolder -> {
                val poster = item as? Poster ?: return
                val b = holder.binding
                // Prepare runs before any text or image work so the later load call is tied to
                // this poster's id as scope.
                CardLoader.prepare(b.root, poster.id)

                val ctx = b.root.context
                fun Int.dp() = ViewUtils.dpToPx(ctx, this.toFloat())
                // Compact mode widens and lengthens the card: 150x218 dp against 124x180 dp,
                // converted to pixels for this context.
                val baseW = if (compactLayout) 150.dp() else 124.dp()
                val cardH = if (compactLayout) 218.dp() else 180.dp()
                // Only an existing root LayoutParams gets the new width; it is reassigned so the
                // view requests a new layout.
                b.root.layoutParams?.apply {
                    width = baseW
                    b.root.layoutParams = this
                }

                // A card without params gets fresh FrameLayout params, and both dimensions are
                // then forced so recycled cards never keep an old size.
                val cardLp = b.cardLayout.layoutParams
                    ?: FrameLayout.LayoutParams(baseW, cardH)
                cardLp.width = baseW
                cardLp.height = cardH
                b.cardLayout.layoutParams = cardLp

                b.title.text = poster.primaryTitle
                b.subtitle.text = poster.subtitle
                ViewUtils.setVisible(b.subtitle, !poster.subtitle.isBlank())
                if (poster.imdb > 0) {
                    // Locale.US keeps a dot decimal separator; an imdb of 8.46 shows as "★ 8.5",
                    // and zero or less hides the rating.
                    b.rating.text = String.format(java.util.Locale.US, "★ %.1f", poster.imdb)
                    ViewUtils.setVisible(b.rating, true)
                } else ViewUtils.setVisible(b.rating, false)

                UiUtils.bindPosterType(b.posterType, poster)
                UiUtils.bindAiringStatus(b.airingStatus, poster)
                // The badge number is one-based: with visibleLimit 10, positions 0 to 9 get badges
                // 1 to 10, and position 10 gets none.
                val epNum = position + 1
                val showEp = epNum <= visibleLimit
                b.episodeBadge.contentDescription =
                    if (showEp) ctx.getString(
                        R.string.label_episode_ord,
                        // Rank spoken with Arabic-Indic digits
                        epNum.toString().map { if (it in '0'..'9') it + 1584 else it }.joinToString("")
                    ) else null
                ViewUtils.setVisible(b.episodeBadge, showEp)
                if (!poster.label.isBlank()) {
                    b.label.text = poster.label
                    ViewUtils.setVisible(b.label, true)
                } else ViewUtils.setVisible(b.label, false)

                // Runs after the individual visibility calls above, so in ranked mode it overrides
                // them and hides all secondary text whatever the poster holds.
                if (visibleLimit > 0) {
                    ViewUtils.setVisible(b.posterType, false)
                    ViewUtils.setVisible(b.rating, false)
                    ViewUtils.setVisible(b.airingStatus, false)
                    ViewUtils.setVisible(b.label, false)
                    ViewUtils.setVisible(b.subtitle, false)
                }
                b.title.maxLines = if (visibleLimit > 0) 1 else 2
                // The adapter itself is passed with code 2 and the poster, so the click is routed
                // through the dispatcher rather than bound directly to onPoster here.
                b.root.setOnClickListener(ClickDispatcher(this, 2, poster))
                // Falls back to the cover when the poster image is blank, and passes the card's
                // pixel size to the loader.
                CardLoader.load(
                    root = b.root,
                    image = b.posterImage,
                    key = poster.id,
                    text = if (poster.image.isBlank()) poster.cover else poster.image,
                    width = baseW,
                    height = cardH
                )
            }

            is GridViewHolder -> {
                val slide = item as? Slide ?: return
                // The scope joins slide id and poster id, with an empty poster part when the
                // poster is null, e.g. "slide:4:" for a bare slide.
                val scope = "slide:${slide.id}:${slide.poster?.id ?: ""}"
                val b = holder.binding
                CardLoader.prepare(b.root, scope)

                // A blank slide title borrows the poster title, and a missing poster gives an
                // empty title.
                b.title.text = slide.title.ifBlank { slide.poster?.title ?: "" }
                val poster = slide.poster
                // Only present parts are joined with " • ": blank classification, a year of zero
                // or less and an imdb of zero or less are dropped, e.g. "2021 • ★ 7.8".
                b.subtitle.text = if (poster != null) listOfNotNull(
                    poster.classification.takeIf { !it.isBlank() },
                    poster.year.takeIf { it > 0 }?.toString(),
                    poster.imdb.takeIf { it > 0 }
                        ?.let { String.format(java.util.Locale.US, "★ %.1f", it) }
                ).joinToString(" • ") else ""
                // Root and play button share a listener type and differ only by the 0 or 1 code,
                // so both paths reach the same slide.
                b.root.setOnClickListener(SlideClickListener(this, slide, 0))
                b.playButton.setOnClickListener(SlideClickListener(this, slide, 1))
                CardLoader.load(b.root, b.image, scope,
                    slide.image.ifBlank { slide.poster?.cover })
            }

            is BlockViewHolder -> {
                val actor = item as? Actor ?: return
                val scope = "actor:${actor.id}"
                val b = holder.binding
                CardLoader.prepare(b.root, scope)
                b.title.text = actor.displayName
                val initials = b.initials
                ViewUtils.bindAvatarPlaceholder(initials, actor.initialsSource)
                // The placeholder is bound and then hidden; showing it again is left to the
                // onSettled callback with code 21.
                initials.visibility = View.GONE
                holder.itemView.setOnClickListener(DispatchClickListener(holder.adapter, 27, actor))
                CardLoader.load(
                    root = b.root,
                    image = b.image,
                    key = scope,
                    text = actor.image,
                    circle = true,
                    callback = CallbackDispatcher(21, holder)
                )
            }

            is FooterViewHolder -> {
                val company = item as? Company ?: return
                val scope = "company:${company.id}"
                val b = holder.binding
                CardLoader.prepare(b.root, scope)
                b.name.text = company.displayName
                val safeImage = company.image.trim()
                // Trimming first means an image with only surrounding spaces is judged and loaded
                // by its trimmed form.
                val hasImg = !MediaUtils.isPlaceholderUrl(safeImage)
                val initials = b.initials
                val avatar = b.avatar
                // Initials get their text and colour in both branches; with a real image they stay
                // hidden, otherwise the avatar is emptied and the initials shown.
                when {
                    hasImg -> {
                        ViewUtils.setVisible(initials, false)
                        initials.text = ViewUtils.initialsOf(company.initialsSource)
                        initials.setTextColor(ViewUtils.colorForName(company.initialsSource))
                    }

                    else -> {
                        avatar.setImageDrawable(null)
                        initials.text = ViewUtils.initialsOf(company.initialsSource)
                        initials.setTextColor(ViewUtils.colorForName(company.initialsSource))
                        ViewUtils.setVisible(initials, true)
                    }
                }

                if (company.count > 0) {
                    // Counts from 1000 are shown in thousands with one decimal, so 1500 gives
                    // "1.5K" and 999 stays "999"; zero or less hides the count.
                    b.count.text = if (company.count >= 1000) String.format(
                        java.util.Locale.US,
                        "%.1fK",
                        company.count / 1000f
                    ) else company.count.toString()
                    ViewUtils.setVisible(b.count, true)
                } else ViewUtils.setVisible(b.count, false)

                holder.itemView.setOnClickListener(
                    ClickDispatcher(
                        holder.adapter,
                        0,
                        company
                    )
                )
                CardLoader.load(
                    root = b.root,
                    image = avatar,
                    key = scope,
                    text = safeImage,
                    animate = true,
                    callback = CallbackDispatcher(23, holder)
                )
            }

            is SectionViewHolder -> {
                val progress = item as? Progress ?: return
                val scope = progress.id
                val b = holder.binding
                CardLoader.prepare(b.root, scope)
                b.title.text = progress.title
                val ctx = b.root.context
                // A blank type label hides its view instead of leaving an empty chip.
                val typeText = UiUtils.getTypeLabel(ctx, progress.type)

                if (!typeText.isBlank()) {
                    b.typeLabel.text = typeText
                    ViewUtils.setVisible(b.typeLabel, true)
                } else ViewUtils.setVisible(b.typeLabel, false)

                // Season and episode numbers found in the raw title are rewritten as localized
                // labels; a title with neither is shown trimmed as it is.
                val epLine = formatEpisodeTitle(ctx, progress.epTitle)
                if (!epLine.isBlank()) {
                    b.subtitle.text = epLine
                    ViewUtils.setVisible(b.subtitle, true)
                } else ViewUtils.setVisible(b.subtitle, false)


                val sch = Schismatic(holder, 25, progress)
                // View.post queues the runnable on the anchor's message queue, so it runs after
                // this bind returns rather than inside it.
                b.anchor.post(sch)
                b.root.setOnClickListener(DispatchClickListener(holder.adapter, 28, progress))
                CardLoader.load(b.root, b.image, progress.id, progress.image)
            }

            is HeaderViewHolder -> {
                val match = item as? Match ?: return
                // The scope includes both key and id so two matches sharing one of them still get
                // separate loader scopes.
                val scope = "match:${match.key}:${match.id}"
                val b = holder.binding
                CardLoader.prepare(b.root, scope)

                val ctx = b.root.context
                b.matchCard.setBackgroundResource(
                    if (match.live) R.drawable.bg_match_card_live else R.drawable.bg_match_card
                )

                // The round is used only when the trimmed competition is blank, and the line hides
                // when both are blank.
                val subtitle = match.competition.trim()
                    .ifBlank { match.round.trim() }
                b.competition.text = subtitle
                ViewUtils.setVisible(b.competition, !subtitle.isBlank())

                b.homeName.text = match.homeLabel.ifBlank { "—" }
                b.awayName.text = match.awayLabel.ifBlank { "—" }
                b.centerText.text = match.centerText
                // The centre text keeps its value even when hidden, so only hasCenter decides
                // whether it appears.
                b.centerText.visibility =
                    if (match.hasCenter) View.VISIBLE else View.GONE
                b.centerText.setTextColor(
                    ContextCompat.getColor(
                        ctx, if (match.live) R.color.match_score_live
                        else R.color.orange_primary
                    )
                )

                // A non-blank server label wins; otherwise live is checked before finished, so a
                // match flagged as both reads as live.
                val statusLabel = match.statusLabel.trim().ifEmpty {
                    when {
                        match.live -> ctx.getString(R.string.match_live)
                        match.finished -> ctx.getString(R.string.match_finished)
                        else -> ctx.getString(R.string.match_upcoming)
                    }
                }
                b.status.text = statusLabel
                // The status stays hidden for notStarted matches even though a label was computed
                // for them.
                b.status.visibility = if (match.notStarted) View.GONE else View.VISIBLE
                b.status.setBackgroundResource(
                    if (match.live) R.drawable.bg_match_date else R.drawable.bg_match_time
                )
                b.status.setTextColor(
                    ContextCompat.getColor(
                        ctx,
                        if (match.live) R.color.match_score_live
                        else R.color.text_secondary
                    )
                )

                // A blank channel hides the icon but still shows the default channel string, so
                // the line is never empty.
                val channelName = match.channel.trim()
                if (!channelName.isBlank()) {
                    b.channel.text = channelName
                    b.channelIcon.visibility = View.VISIBLE
                } else {
                    b.channelIcon.visibility = View.GONE
                    b.channel.text = ctx.getString(R.string.match_default_channel)
                }

                b.matchCard.setOnClickListener(ClickDispatcher(holder.adapter, 1, match))
                // Home and away logos load under one scope, the away logo as a secondary target,
                // both with normalized URLs.
                CardLoader.load(
                    root = b.root,
                    image = b.homeLogo,
                    key = scope,
                    text = ViewUtils.normalizeUrl(match.homeLogo),
                    additionalImages = listOf(
                        b.awayLogo to ViewUtils.normalizeUrl(match.awayLogo)
                    ),
                    animate = true,
                    placeholderRes = R.drawable.ic_placeholder
                )
            }

            is ItemViewHolder -> {
                val button = item as? HomeButton ?: return
                // Binding for button rows is handed off entirely to HomeButtonViews.bind, along with the
                // adapter's loadTag and an action thunk with code 10.
                HomeButtonViews.bind(
                    holder.itemView,
                    button,
                    holder.adapter.loadTag,
                    ActionThunk(holder, 10, holder.adapter)
                )
            }

            is BannerViewHolder -> {
                val ch = item as? Channel ?: return
                val scope = "channel:${ch.type}:${ch.id}"
                val b = holder.binding
                CardLoader.prepare(b.root, scope)
                b.name.text = ch.title

                val plainName = ch.title
                // The title doubles as the content description, so the logo card is announced by
                // name.
                b.root.contentDescription = plainName
                val fallback = ViewUtils.initialsOf(ch.title)
                val initials = b.initials
                initials.text = fallback
                initials.setTextColor(ViewUtils.colorForName(ch.title))
                // Initials show when the image is a placeholder or not a direct media URL;
                // otherwise the logo is expected to cover the card.
                initials.visibility =
                    if (MediaUtils.isPlaceholderUrl(ch.image) || !MediaUtils.isDirectMediaUrl(ch.image)) View.VISIBLE
                    else View.GONE

                holder.itemView.setOnClickListener(
                    DispatchClickListener(
                        holder,
                        29,
                        holder.adapter
                    )
                )
                // Placeholder 0 is passed here, and the code 22 callback receives the holder once
                // the load settles.
                CardLoader.load(
                    root = b.root,
                    image = b.logo,
                    key = scope,
                    text = ch.image,
                    animate = true,
                    placeholderRes = 0,
                    callback = CallbackDispatcher(22, holder)
                )
            }
        }
    }

    /**
     * Any unmapped view type, including VT_POSTER, falls through to the poster card layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VT_BANNER -> BannerViewHolder(this, HomeLayoutCache.inflate(inflater, parent, false))
            VT_SLIDE -> GridViewHolder(this, GridViewBinding.inflate(inflater, parent, false))
            VT_ACTOR -> BlockViewHolder(this, CardBinding.inflate(inflater, parent, false))
            VT_COMPANY -> FooterViewHolder(this, ItemBinding.inflate(inflater, parent, false))
            VT_PROGRESS -> SectionViewHolder(this, EpisodeItemBinding.inflate(inflater, parent, false))
            VT_MATCH -> HeaderViewHolder(this, MatchCardBinding.inflate(inflater, parent, false))
            // Button rows build their view through HomeButtonViews.create from the parent context instead of
            // inflating a layout binding.
            VT_BUTTON -> {
                val ctx = parent.context
                ItemViewHolder(this, HomeButtonViews.create(ctx, false))
            }

            else -> LoadingViewHolder(
                this,
                ReportViewBinding.inflate(
                    inflater,
                    parent,
                    false
                )
            )
        }
    }

    /**
     * Only ViewGroup roots are cleared; clearing here stops a pending image load from landing in a
     * reused card.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder.itemView as? ViewGroup)?.let(CardLoader::clear)
    }

    fun setItems(
        itemsType: String,
        items: List<Any?>,
        newCompact: Boolean,
        limit: Int
    ) {
        // The snapshot is taken before any field changes; pairing each item with the type and
        // layout flags makes equal items compare unequal when only the mode changed.
        val oldSnapshot = this.items.map { listOf(it, viewType, compactLayout, visibleLimit) }
        // Unknown type strings fall back to poster cards.
        viewType = when (itemsType) {
            "actor" -> VT_ACTOR
            "company" -> VT_COMPANY
            "carry" -> VT_PROGRESS
            "match" -> VT_MATCH
            "slide" -> VT_SLIDE
            "channels" -> VT_BANNER
            "buttons" -> VT_BUTTON
            else -> VT_POSTER
        }
        compactLayout = newCompact
        visibleLimit = limit
        this.items.clear()
        this.items.addAll(items)
        val newSnapshot = this.items.map { listOf(it, viewType, compactLayout, visibleLimit) }
        // Both snapshots are handed to UiUtils.submitServerDiff with this adapter as target, so
        // change notification is left to that call.
        UiUtils.submitServerDiff(this, oldSnapshot, newSnapshot)
    }

    companion object {
        private const val VT_POSTER = 0
        private const val VT_SLIDE = 1
        private const val VT_ACTOR = 2
        private const val VT_COMPANY = 3
        private const val VT_PROGRESS = 4
        private const val VT_MATCH = 5
        private const val VT_BUTTON = 6
        private const val VT_BANNER = 7
        /**
         * Matches an optional definite-article prefix, the season word, optional spaces and the
         * digits, capturing the number.
         */
        private val seasonPattern = Regex("""(?:ال)?موسم\s*(\d+)""")
        /**
         * Case-insensitive, so "Episode 7", "EP7" and the Arabic episode words all capture 7; \s*
         * allows no space as in "ep12".
         */
        private val episodePattern = Regex("""(?:الحلقة|حلقة|episode|ep)\s*(\d+)""", RegexOption.IGNORE_CASE)
        /**
         * Example: a title holding both season 2 and episode 5 yields the combined label with 2
         * and 5; digits too long for an Int make toIntOrNull return null, so that part counts as
         * absent.
         */
        private fun formatEpisodeTitle(context: Context, title: String): String {
            val normalized = title.trim()
            if (normalized.isEmpty()) return ""
            val season = seasonPattern.find(normalized)
                ?.groupValues?.getOrNull(1)
                ?.toIntOrNull()
            val episode = episodePattern.find(normalized)
                ?.groupValues?.getOrNull(1)
                ?.toIntOrNull()
            // Both numbers pick the combined label, then episode alone, then season alone; with
            // neither, the trimmed title is returned unchanged.
            return when {
                season != null && episode != null ->
                    context.getString(R.string.label_season_episode_ord, season, episode)

                episode != null ->
                    context.getString(R.string.label_episode_ord_simple, episode)

                season != null ->
                    context.getString(R.string.label_season_ord, season)

                else -> normalized
            }
        }
    }
}
