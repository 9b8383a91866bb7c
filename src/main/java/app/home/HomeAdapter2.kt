/*
 * Builds the home screen's vertical list from HomeSection data. setSections drops finished match
 * sections that have no matches, inserts ad anchor rows at a configured interval, optionally puts
 * one anchor first, and diffs the result into items. getItemViewType maps each entry to one of
 * five row kinds, onCreateViewHolder inflates and checks the matching layout, and onBindViewHolder
 * fills it. Section rows share scrollPositions and scrollAnchors with their holders, so horizontal
 * scroll is saved when a row is recycled and restored on the next bind. Slide pagers start
 * auto-scrolling when attached and stop when detached or recycled.
 */
package app.home

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.ads.AdManager
import app.ads.AdManager2
import app.artwork.ImageLoader
import app.artwork.MediaUtils
import app.artwork.dpToPx
import app.artwork.setVisible
import app.binding.EpisodeItemBinding
import app.catalog.actorSig
import app.catalog.companySig
import app.catalog.historySig
import app.catalog.matchSig
import app.catalog.posterSig
import app.catalog.slideSig
import app.companion.PanelSettings
import app.data.ComponentContainer
import app.home.util.HomeUtils
import app.library.LocalizedStrings
import app.ui2.ItemDiffCallback
import app.ui2.UiUtils.submitServerDiff as dispatchListDiff
import app.util.AppHelpers
import app.voice.CompanionCardView
import appset.client.AdItemBinding
import androidx.viewbinding.ViewBindings
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.CataloguePresentation
import com.garvenix.orgs.data.model.HomeSection
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The nine ItemClickAction values are stored as public properties, and every holder is created
 * with a reference to this adapter.
 */
class HomeAdapter2(
    val heroCallback: ItemClickAction,
    val sectionCallback: ItemClickAction,
    val sliderCallback: ItemClickAction,
    val posterCallback: ItemClickAction,
    @JvmField
    val actorCallback: ItemClickAction,
    val adCallback: ItemClickAction,
    val companyCallback: ItemClickAction,
    @JvmField
    val buttonStyleCallback: ItemClickAction,
    val channelCallback: ItemClickAction
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Saved horizontal scroll offsets keyed by HomeUtils.sectionKey; a missing key is read as 0
     * during bind.
     */
    val scrollPositions = HashMap<String, Int>()

    /**
     * Per-section record of a poster used as a scroll anchor; bind looks up its id in the row's
     * current items to find the restore position.
     */
    val scrollAnchors = HashMap<String, PosterAnchor>()

    /**
     * Rows in display order, mixing ad anchors and section items; setSections replaces the whole
     * list and dispatches a computed diff.
     */
    val items = ArrayList<HomeItem>()

    fun sectionKey(section: HomeSection) = HomeUtils.sectionKey(section)

    /**
     * Flattens every field that affects how a section renders into one string, so two sections
     * with equal signatures draw the same. Button and channel entries are joined with "|", the
     * same separator used between their fields, so two buttons (1, "A") and (2, "B") give
     * "1|A|2|B". Other item kinds are joined with "," using their catalog signature helpers.
     */
    fun sectionSignature(section: HomeSection): String {
        // Inside this method the local name items shadows the adapter's items list.
        val items = when (section.itemsType) {
            "slide"   -> section.slides.joinToString(",") { slideSig(it) }
            "company" -> section.companies.joinToString(",") { companySig(it) }
            "actor"   -> section.actors.joinToString(",") { actorSig(it) }
            "match"   -> section.matches.joinToString(",") { matchSig(it) }
            "carry"   -> section.carry.joinToString(",") { historySig(it) }
            "buttons" -> section.buttons.joinToString("|") { it.let { button -> "${button.id}|${button.label}" } }
            "channels" -> section.channels.joinToString("|") { channel ->
                "${channel.id}|${channel.title}|${channel.titleEn}|${channel.channelId}|${channel.thumbnail}|${channel.icon}|${channel.overlayText}|${channel.overlayEn}|${channel.categoryId}|${channel.streamUrl}"
            }
            else      -> section.posters.joinToString(",") { posterSig(it) }
        }
        // The fixed header fields come first and the item list last, so sections that differ only
        // in their items still share the same prefix.
        return "${section.key}|${section.title}|${section.titleEn}|${section.itemsType}|" +
            "${section.viewType}|${section.posterSize}|${section.showAll}|${section.ranked}|" +
            "${section.icon}|${section.countryCode}|${section.catalogOrder}|" +
            "${section.buttonStyle}|${section.channelMode}|${section.loadingItems}|" +
            "${section.sourceUnavailable}|${section.blockConfigRevision}|" +
            "${section.adImage}|${section.adTitle}|${section.adText}|${section.adUrl}|$items"
    }

    override fun getItemCount(): Int = items.size

    /**
     * Returns 3 for ad anchors; section rows get 4, 2, 1 or 0. The checks run in order, so the
     * first match wins.
     */
    override fun getItemViewType(position: Int): Int = when (val item = items[position]) {
        is BannerAnchor     -> 3
        is HomeSectionItem  -> when {
            // The "sahrawy" items type wins over every other rule, even when the section is also
            // an ad.
            item.section.itemsType == "sahrawy"            -> 4
            // An ad section that is still loading falls through to the ordinary row type 0.
            item.section.isAd && !item.section.loadingItems -> 2
            // A slider section with no slides also falls through to type 0, so the pager never
            // binds an empty list.
            item.section.viewType.equals("slider", true) && item.section.slides.isNotEmpty() -> 1
            else                                           -> 0
        }
    }

    /**
     * Each branch binds only when the holder class matches the item kind; if they differ, nothing
     * is bound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is BannerAnchor -> {
                if (holder is FrameViewHolder) {
                    val slotId = item.key
                    // Ads are attached only when the holder's context is an Activity; otherwise
                    // the bind returns without touching the container.
                    val activity = holder.itemView.context as? Activity ?: return
                    // The container is prepared before ads for slotId are attached to it.
                    AdManager.prepareContainer(holder.binding.root, holder.binding.container)
                    AdManager.attachAds(activity, slotId, holder.binding.container)
                }
            }
            is HomeSectionItem -> when (holder) {
                is ShelfViewHolder -> {
                    holder.cardView.apply {
                        // Settings are read again on every bind, so a changed panel configuration
                        // shows the next time this card is bound.
                        val cfg = PanelSettings.settings
                        actionButton.text = LocalizedStrings.getString(
                            R.string.sahrawy_button,
                            CataloguePresentation.label(cfg.name)
                        )
                        title.text = CataloguePresentation.label(cfg.homeTitle)
                        // A title longer than 28 characters drops from 18 to 16 (sp, TextView's
                        // default unit); a 30-character title therefore gets 16.
                        title.textSize = if (title.text.length > 28) 16f else 18f
                        subtitle.text = CataloguePresentation.label(cfg.homeSubtitle)
                        titleKicker.text = CataloguePresentation.label(cfg.homeEyebrow)
                        contentDescription = LocalizedStrings.getString(
                            R.string.sahrawy_opened,
                            CataloguePresentation.label(cfg.name)
                        )
                        // Robot artwork lives on the current server; skip it when the base URL is invalid.
                        val robotUrl = ServerConfigManager.activeServer.baseUrl().toHttpUrlOrNull()
                            ?.newBuilder()
                            ?.encodedPath("/js/admin/companion/assets/helper-robot-v1.png")
                            ?.query(null)
                            ?.build()
                        // encodedPath replaces any path the server base URL had and query(null)
                        // drops its query, so only the server origin is kept. When the URL cannot
                        // be parsed, the icon is left as it is.
                        if (robotUrl != null) {
                            ImageLoader.load(
                                icon,
                                robotUrl.toString(),
                                dp(150),
                                dp(170),
                                centerInside = true,
                                placeholderResId = R.drawable.ic_placeholder_2,
                                callback = null
                            )
                        }
                        updateAnimation()
                    }
                }
                is BannerPagerHolder -> {
                    val section = item.section
                    // The old slide list is copied before the adapter's list is cleared, so
                    // dispatchListDiff can compare old and new and update only the pages that
                    // changed.
                    val previous = holder.slides.toList()
                    holder.slides.clear()
                    holder.slides.addAll(section.slides)
                    dispatchListDiff(holder.adapter, previous, holder.slides.toList())
                    val posterCount = section.slides.size
                    // Dots are rebuilt on every bind; a section with a single slide gets none.
                    holder.binding.dots.removeAllViews()
                    if (posterCount > 1) {
                        // The first dot is welcomeW wide and every dot is welcomeH high, so the
                        // other dots are welcomeH squares. Three slides give three dots.
                        val (welcomeW, welcomeH) = holder.dotSizes
                        // A 3dp margin on each side leaves 6dp between neighbouring dots.
                        val margin = holder.itemView.context.dpToPx(3f)
                        repeat(posterCount) { i ->
                            val dot = View(holder.itemView.context)
                            dot.layoutParams = LinearLayout.LayoutParams(
                                if (i == 0) welcomeW else welcomeH,
                                welcomeH
                            ).apply { setMarginStart(margin); setMarginEnd(margin) }
                            holder.binding.dots.addView(dot)
                        }
                    }
                    // A rebind always returns to page 0 without animation, and the dots and
                    // counter are synced to that page.
                    holder.binding.pager.setCurrentItem(0, false)
                    holder.updateDots(0)
                    holder.updatePageCounter(0)
                }

                is SectionRowHolder -> {
                    val section = item.section
                    // Called before holder.section is reassigned further down, so at this point it
                    // still sees the section bound last time.
                    holder.updateScrollPosition()

                    holder.binding.title.text = CataloguePresentation.section(section)

                    // A row counts as ranked when flagged as ranked, when its icon is "trend", or
                    // when it is ordered by views. This affects card size and the 10-item limit
                    // below.
                    val isRanked = section.ranked
                            || section.icon.equals("trend", true)
                            || section.catalogOrder.equals("views", true)
                    // Matches the lowercased icon name first. Only when the name is unknown does
                    // it fall back to the items type, where the ranked flag takes priority over
                    // the type.
                    holder.binding.icon.setImageResource(when (section.icon.lowercase()) {
                        "trend"                -> R.drawable.ic_home_trending
                        "rating", "star", "featured" -> 2131231484
                        "live"                 -> R.drawable.ic_home_live
                        "new"                  -> R.drawable.ic_home_new
                        "matches", "match", "football" -> R.drawable.ic_home_match
                        "history", "carry"     -> R.drawable.ic_home_history
                        "info"                 -> R.drawable.ic_home_default
                        "movies", "movie"       -> R.drawable.ic_home_movies
                        "series", "serie"       -> R.drawable.ic_home_series
                        "shorts"               -> R.drawable.ic_home_series
                        "anime"                -> R.drawable.ic_home_anime
                        "apps", "category"     -> R.drawable.ic_home_new
                        "actors", "actor", "user" -> R.drawable.ic_home_actors
                        "companies", "company" -> R.drawable.ic_home_companies
                        "channels", "channel", "tv" -> R.drawable.ic_home_tv
                        else -> when {
                            section.ranked -> R.drawable.ic_home_trending
                            section.itemsType == "actor"     -> R.drawable.ic_home_actors
                            section.itemsType == "company"   -> R.drawable.ic_home_companies
                            section.itemsType == "carry"     -> R.drawable.ic_home_history
                            section.itemsType == "match"     -> R.drawable.ic_home_match
                            section.itemsType in listOf("channel", "channels", "tv") -> R.drawable.ic_home_tv
                            section.itemsType == "slide"     -> R.drawable.ic_home_slider
                            else -> R.drawable.ic_home_new
                        }
                    })
                    // The icon resource is still set for "none"; the view is only hidden.
                    holder.binding.icon.setVisible(!(section.icon.equals("none", true)))

                    // The flag is shown only when the country code resolves to a resource. The
                    // content description is set only in that case.
                    val flagRes = AppHelpers.getCountryResources(section.countryCode)
                    holder.binding.flagIcon.apply {
                        if (flagRes != null) {
                            setImageResource(flagRes.drawable)
                            contentDescription = holder.itemView.context.getString(flagRes.description)
                        }
                        setVisible(flagRes != null)
                    }

                    // An empty row shows placeholder cards while loading, otherwise a message.
                    val isEmpty        = section.isEmpty
                    // Placeholder cards appear only for a row that is empty and still loading.
                    val isLoadingEmpty = isEmpty && section.loadingItems
                    // Channel shelves show their own empty text instead of placeholder cards.
                    val showShimmer = isLoadingEmpty && section.itemsType != "channels"
                    // posterRow holds the placeholder cards, so it is visible only while the
                    // shimmer state applies.
                    holder.posterRow.setVisible(showShimmer)

                    val isLarge = isRanked
                            || section.posterSize.equals("large", ignoreCase = true)
                    val ctx = holder.itemView.context
                    // Large or ranked rows use 150x270dp placeholders and normal rows 124x232dp,
                    // so the placeholders match the real card size.
                    val targetW = if (isLarge) ctx.dpToPx(150f) else ctx.dpToPx(124f)
                    val targetH = if (isLarge) ctx.dpToPx(270f) else ctx.dpToPx(232f)
                    val row = holder.posterRow
                    val count = row.childCount
                    // Layout params are reassigned only when the size differs, which avoids a
                    // layout request on every bind. With zero children the range is empty.
                    for (i in 0..count - 1) {
                        row.getChildAt(i).let { v ->
                            if (v.layoutParams.width != targetW || v.layoutParams.height != targetH) {
                                val lp = v.layoutParams
                                lp.width = targetW
                                lp.height = targetH
                                v.layoutParams = lp
                            }
                        }
                    }
                    holder.binding.emptyMessage.apply {
                        // The checks run in order: unavailable source, then loading, then
                        // channels, then the default text.
                        setText(when {
                            section.sourceUnavailable -> R.string.content_not_found
                            section.loadingItems -> R.string.loading
                            section.itemsType == "channels" -> R.string.channel_mode_manual_empty
                            else -> R.string.load_more
                        })
                    }
                    // Channel rows always show the text when empty. A loading, empty channels row
                    // therefore reads the loading string, because the loading check comes before
                    // the channels check. An empty, loading poster row shows placeholders and no
                    // text.
                    holder.binding.emptyMessage.setVisible(isEmpty && (!showShimmer || section.itemsType == "channels"))
                    // The real list is hidden whenever the section has no items, leaving only the
                    // placeholders or the message.
                    holder.binding.posterList.setVisible(!isEmpty)

                    // Show All button
                    val hasNoItems = section.posters.isEmpty()
                            && section.slides.isEmpty()
                            && section.companies.isEmpty()
                            && section.actors.isEmpty()
                            && section.matches.isEmpty()
                            && section.carry.isEmpty()
                            && section.buttons.isEmpty()
                            && !(section.itemsType == "channels" && !section.loadingItems)
                    // A channels section that is not loading always counts as having items; the
                    // channels list itself is not checked. The button appears only when there are
                    // items and showAll is set.
                    holder.binding.showAllButton.setVisible(!hasNoItems && section.showAll)
                    // The listener is replaced on every bind so it always refers to the section
                    // just bound.
                    holder.binding.showAllButton.setOnClickListener(SectionClickListener(holder.callback, section, 1))

                    // The list actually shown in the row; button rows are cut to their first 10
                    // entries.
                    val rawItems: List<Any> = when (section.itemsType) {
                        "slide"   -> section.slides
                        "company" -> section.companies
                        "actor"   -> section.actors
                        "match"   -> section.matches
                        "carry"   -> section.carry
                        "buttons" -> section.buttons.take(10)
                        "channels" -> section.channels
                        else      -> section.posters
                    }

                    val ranked = isRanked
                    // Only ranked rows whose items type is exactly "poster" get a limit of 10; 0
                    // is passed for all others.
                    val visibleLimit = if (ranked && section.itemsType == "poster") 10 else 0
                    holder.section = section
                    val collection = holder.itemsAdapter

                    // Fast path: when the row settings are unchanged and the new list only
                    // extends the current one, append the new items instead of replacing all.
                    // A changed button style always forces a full update.
                    val styleChanged = collection.loadTag != section.buttonStyle
                    // The old tag is compared before it is overwritten, so styleChanged reflects
                    // the previous bind.
                    collection.loadTag = section.buttonStyle
                    // These codes follow the same items-type mapping as rawItems and are compared
                    // with the inner adapter's current viewType.
                    val newViewType = when (section.itemsType) {
                        "slide" -> 1; "actor" -> 2; "company" -> 3; "carry" -> 4; "match" -> 5; "buttons" -> 6; "channels" -> 7; else -> 0
                    }
                    // Append is allowed only when type, size mode, limit and style are unchanged
                    // and the old items are an exact prefix of the new ones, compared with ==. A
                    // shorter list or any differing prefix element forces a full setItems.
                    val appended = collection.viewType == newViewType
                            && collection.compactLayout == isLarge
                            && collection.visibleLimit == visibleLimit
                            && !styleChanged
                            && rawItems.size >= collection.items.size
                            && collection.items.indices.all { collection.items[it] == rawItems[it] }
                    if (appended) {
                        // Equal sizes mean the lists are identical, so nothing is notified.
                        if (rawItems.size > collection.items.size) {
                            val offset = rawItems.size - collection.items.size
                            collection.items.addAll(rawItems.subList(collection.items.size, rawItems.size))
                            // With 20 items shown and 30 received, offset is 10 and the insert is
                            // reported at positions 20 to 29, after addAll has grown the list to
                            // 30.
                            collection.notifyItemRangeInserted(collection.items.size - offset, offset)
                        }
                    } else {
                        // The size argument is the same expression as isLarge, so the next bind's
                        // compactLayout check compares like with like.
                        collection.setItems(section.itemsType, rawItems, isRanked || section.posterSize.equals("large", ignoreCase = true), visibleLimit)
                    }
                    val sectionKey = HomeUtils.sectionKey(section)
                    val savedScroll = holder.callback.scrollPositions[sectionKey] ?: 0
                    // Scroll is restored only when the list uses a LinearLayoutManager.
                    val layoutManager = holder.binding.posterList.layoutManager as? LinearLayoutManager
                    if (layoutManager != null) {
                        // Position of the first visible poster recorded for this section, if any.
                        val anchor = holder.callback.scrollAnchors[sectionKey]
                        var anchorIndex = -1
                        if (anchor != null) {
                            val anchorId = anchor.id
                            // Only Poster entries carry a matching id; rows of other types never
                            // find the anchor and keep -1.
                            anchorIndex = collection.items.indexOfFirst { cardItem ->
                                cardItem is Poster && cardItem.id == anchorId
                            }
                        }

                        // Each bind increments busy, and the new value is passed to the posted
                        // task as its token.
                        holder.busy++
                        val token = holder.busy
                        // With no anchor found and no saved offset there is nothing to restore, so
                        // no task is posted.
                        if (anchorIndex < 0 && savedScroll <= 0) {
                            holder.startetScrollRestore = false
                        } else {
                            holder.startetScrollRestore = true
                            // Posting delays the restore until after this bind returns and the
                            // just-updated items have been handed to the list.
                            holder.binding.posterList.post(ScrollRestoreTask(token, holder, holder.callback, section, anchorIndex, anchor, layoutManager, savedScroll))
                        }
                    }

                    // Preload poster images for this row.
                    val context = holder.itemView.context
                    // Images are preloaded only for poster rows (type 0). Each poster's image is
                    // used, or its cover when the image is blank. Sizes are 150x218dp when
                    // compactLayout is set and 124x180dp otherwise.
                    if (collection.viewType == 0) {
                        val allCollectionItems = collection.items
                        if (allCollectionItems.isNotEmpty()) {
                            val posterW = context.dpToPx(if (collection.compactLayout) 150f else 124f)
                            val posterH = context.dpToPx(if (collection.compactLayout) 218f else 180f)
                            val posterUrls = allCollectionItems.filterIsInstance<Poster>().map { if (it.image.isNotBlank()) it.image else it.cover }
                            MediaUtils.preloadImages(context, ArrayList(posterUrls), posterW, posterH)
                        }
                    }
                }

                is ClippedViewHolder -> {
                    val section = item.section
                    // The card is shown when an image, title or text is present; a URL or
                    // call-to-action alone is not enough.
                    val hasAd = section.adImage.isNotBlank()
                            || section.adTitle.isNotBlank()
                            || section.adText.isNotBlank()
                    // When hidden, the old texts stay in the views but are not shown.
                    holder.binding.container.setVisibility(if (hasAd) View.VISIBLE else View.GONE)

                    if (hasAd) {
                        MediaUtils.loadThumbnail(holder.binding.image, section.adImage)
                        holder.binding.title.text = section.adTitle
                        holder.binding.body.text = section.adText
                        // A blank call-to-action falls back to the default open label.
                        holder.binding.cta.text = if (section.adCta.isNotBlank()) section.adCta else holder.binding.container.context.getString(R.string.home_ad_open)
                        holder.binding.title.setVisible(section.adTitle.isNotBlank())
                        holder.binding.body.setVisible(section.adText.isNotBlank())
                        holder.binding.container.setOnClickListener(SectionClickListener(holder.adapter, section, 0))
                    }
                }
            }
        }
    }

    /**
     * The view type codes match getItemViewType. Types 1, 2 and 0 inflate a layout, check each
     * required child, and throw when one is null.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            1 -> {
                val view = inflater.inflate(2131558532, parent, false)
                // missingId is advanced before each check, so when a lookup returns null the
                // exception names that id.
                var missingId = 2131362605
                val counter = ViewBindings.findChildViewById<TextView>(view, R.id.counter)
                if (counter != null) {
                    missingId = 2131362606
                    val dots = ViewBindings.findChildViewById<LinearLayout>(view, R.id.dots)
                    if (dots != null) {
                        missingId = 2131362614
                        val pager = ViewBindings.findChildViewById<ViewPager2>(view, R.id.pager)
                        if (pager != null) {
                            val root = view as FrameLayout
                            return BannerPagerHolder(
                                this,
                                ComponentContainer(root, counter, dots, pager, 3)
                            )
                        }
                    }
                }
                throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
            }
            2 -> {
                val view = inflater.inflate(2131558530, parent, false)
                // The root is cast to LinearLayout before any child is checked, so a different
                // root type fails with a cast error.
                val container = view as LinearLayout
                var missingId = 2131361921
                val cta = ViewBindings.findChildViewById<TextView>(view, R.id.cta)
                if (cta != null) {
                    missingId = 2131361925
                    val image = ViewBindings.findChildViewById<ImageView>(view, R.id.image)
                    if (image != null) {
                        missingId = 2131361944
                        val body = ViewBindings.findChildViewById<TextView>(view, R.id.body)
                        if (body != null) {
                            missingId = 2131361945
                            val title = ViewBindings.findChildViewById<TextView>(view, R.id.home_adapter_title)
                            if (title != null) {
                                return ClippedViewHolder(
                                    this,
                                    HomeActionBinding(container, cta, image, body, title)
                                )
                            }
                        }
                    }
                }
                throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
            }
            3 -> {
                // Ad anchor rows use a generated binding and need no manual checks.
                FrameViewHolder(AdItemBinding.inflate(inflater, parent))
            }
            4 -> {
                val ctx = parent.context
                // The companion card is built in code, so there is no layout to inflate or check.
                val card = CompanionCardView(ctx)
                ShelfViewHolder(card)
            }
            else -> {
                val view = inflater.inflate(2131558534, parent, false)
                var missingId = 2131363167
                val flagIcon = ViewBindings.findChildViewById<ImageView>(view, R.id.flag_icon)
                if (flagIcon != null) {
                    missingId = 2131363168
                    val icon = ViewBindings.findChildViewById<ImageView>(view, R.id.icon_3)
                    if (icon != null) {
                        missingId = 2131363169
                        val posterList = ViewBindings.findChildViewById<FocusSafeRecyclerView>(view, R.id.poster_list)
                        if (posterList != null) {
                            missingId = 2131363170
                            val showAllButton = ViewBindings.findChildViewById<LinearLayout>(view, R.id.show_all_button)
                            if (showAllButton != null) {
                                missingId = 2131363171
                                val emptyMessage = ViewBindings.findChildViewById<TextView>(view, R.id.empty_message)
                                if (emptyMessage != null) {
                                    missingId = 2131363172
                                    val title = ViewBindings.findChildViewById<TextView>(view, R.id.home_adapter_title_2)
                                    if (title != null) {
                                        // The binding is filled field by field only after all six
                                        // children were found non-null.
                                        val binding = EpisodeItemBinding()
                                        binding.root = view as LinearLayout
                                        binding.flagIcon = flagIcon
                                        binding.icon = icon
                                        binding.posterList = posterList
                                        binding.showAllButton = showAllButton
                                        binding.emptyMessage = emptyMessage
                                        binding.title = title
                                        return SectionRowHolder(this, binding)
                                    }
                                }
                            }
                        }
                    }
                }
                throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
            }
        }
    }

    /**
     * pageChanging prevents a second auto-scroll from being queued when the view is attached
     * again; the first run is delayed by 6000 ms.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        if (holder is BannerPagerHolder && !holder.pageChanging) {
            holder.pageChanging = true
            holder.handler.postDelayed(holder.autoScroll, 6000L)
        }
    }

    /**
     * Clears the flag and removes queued auto-scroll runs, so a detached pager is not advanced.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        if (holder is BannerPagerHolder) {
            holder.pageChanging = false
            holder.handler.removeCallbacks(holder.autoScroll)
        }
    }

    /**
     * Recycling also stops the pager. For a section row it calls updateScrollPosition while
     * holder.section still refers to the row being recycled.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is BannerPagerHolder) {
            holder.pageChanging = false
            holder.handler.removeCallbacks(holder.autoScroll)
        }
        (holder as? SectionRowHolder)?.updateScrollPosition()
    }


    /**
     * Returns an adapter position, which counts ad anchors, or -1 when no section has that key.
     */
    fun indexOfSectionKey(key: String): Int =
        items.indexOfFirst { it is HomeSectionItem && HomeUtils.sectionKey(it.section) == key }

    /**
     * Returns null for positions out of range and for ad anchor rows.
     */
    fun sectionKeyAt(position: Int): String? =
        (items.getOrNull(position) as? HomeSectionItem)
            ?.section
            ?.let { HomeUtils.sectionKey(it) }

    /**
     * Builds the new row list, then diffs it against the current one.
     */
    fun setSections(newSections: List<HomeSection>) {
        val newItems = ArrayList<HomeItem>(newSections.size + 4)
        // The interval is clamped to 1..20. It counts sections left after filtering: with an
        // interval of 3 and seven sections the order is S0 S1 S2 ad S3 S4 S5 ad S6.
        val interval = AdManager2.config.home.betweenSectionsInterval.coerceIn(1, 20)
        val hasBetween = AdManager.hasAds("home_between_sections")
        // A match section that has finished loading with no matches is dropped. One that is still
        // loading stays, so it can show placeholders.
        newSections
            .filterNot { section ->
                section.itemsType.equals("match", ignoreCase = true)
                    && !section.loadingItems
                    && section.matches.isEmpty()
            }
            .forEachIndexed { index, section ->
            if (hasBetween && index > 0 && index % interval == 0) {
                newItems.add(BannerAnchor("home_between_sections"))
            }
            newItems.add(HomeSectionItem(section))
        }
        // This anchor is inserted at position 0 after the loop, so it does not shift the interval
        // counting.
        if (AdManager.hasAds("home_after_slider")) {
            newItems.add(0, BannerAnchor("home_after_slider"))
        }
        // The diff is calculated while items still holds the old list, and the callback receives
        // this adapter, so the order of these steps matters. Move detection is on.
        val result = DiffUtil.calculateDiff(ItemDiffCallback(this, newItems, 1), true)
        items.clear()
        items.addAll(newItems)
        // Updates are dispatched only after items holds the new list, so the positions the diff
        // reports line up with the new data.
        result.dispatchUpdatesTo(this)
    }

}
