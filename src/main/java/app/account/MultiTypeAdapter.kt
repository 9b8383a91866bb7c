/*
 * Drives about ten different lists from one adapter class, where the integer viewType fixed at
 * construction decides, inside every override, which row views are built, how a row is bound and
 * how the row count is read. Each secondary constructor pairs a callback object with a viewType
 * and, in most cases, a fresh empty ArrayList that setItems later refills and diffs.
 * onCreateViewHolder builds or inflates the row views and wraps them in a holder, and
 * onBindViewHolder casts that holder and the item at the position to the types its branch expects,
 * then fills the views and attaches click listeners. onViewRecycled releases CardLoader state only
 * for the two viewTypes whose binding goes through CardLoader. Every branch relies on unchecked
 * casts, so the holder class, the item class and the shape of items must all match the viewType
 * chosen when the adapter was built.
 */
package app.account

import app.ui2.ItemDiffCallback
import app.ui2.ActionCallback
import app.ui2.CardLoader
import app.ui2.UiUtils
import app.download2.NamedDrawableItem
import app.download2.BindingHolder
import app.download2.DownloadDialogs
import app.download2.LinearHolder
import app.download2.Row
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView.Adapter
import androidx.recyclerview.widget.RecyclerView.LayoutParams
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.jobs.DispatchClickListener
import app.ui.handlers.ActorViewHolder
import ui.filter.FilterDialog
import ui.filter.Choice as FilterItem
import ui.filter.FilterItemViewHolder
import ui.filter.FilterChoiceClickListener
import app.company.CompanyViewHolder
import app.home.PosterClickListener
import app.home.PosterViewHolder
import app.home.ClickDispatcher
import app.home.ItemClickAction as OnSlideListener
import app.playback.TrackViewHolder
import app.playback.TrackRow
import radio.RadioChannelHolder
import app.detail.DetailActionTask
import app.detail2.CommentViewHolder
import app.home.adapter.ErrorViewHolder
import app.home.adapter.SearchCallback
import app.diagnostics.CallbackDispatcher
import app.diagnostics.SwitchTask
import app.databinding.ItemBinding
import app.databinding.ConstraintBinding
import app.databinding.HeaderBinding
import app.databinding.RequestQueue
import app.artwork.ImageLoader
import app.artwork.ViewUtils
import app.artwork.MediaUtils
import app.databinding.ChannelBinding
import androidx.core.content.ContextCompat
import databinding.EpisodeItemBinding as d1_2

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.gms.internal.ads.xc
import androidx.viewbinding.ViewBindings
import com.google.android.material.imageview.ShapeableImageView
import com.garvenix.orgs.data.model.Actor
import com.garvenix.orgs.data.model.CataloguePresentation
import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.data.model.Comment
import com.garvenix.orgs.data.model.Company
import com.garvenix.orgs.data.model.Genre
import com.garvenix.orgs.data.model.Slide
import com.garvenix.orgs.data.model.UserReport

import java.util.Locale
import com.garvenix.orgs.R

/**
 * One adapter class shared by several lists; [viewType] selects which kind of row it binds.
 * For view type 2 [items] holds a [Context] instead of a list.
 */
class MultiTypeAdapter private constructor(
    @JvmField val viewType: Int,
    @JvmField val listener: Any,
    @JvmField val items: Any
) : Adapter<ViewHolder>() {

    /**
     * Takes the backing list directly, and its third argument, whatever its name says, becomes
     * viewType while the function argument becomes listener. Because the list reference is stored
     * as items, the caller and this adapter share the same ArrayList object. This is the only
     * constructor here that can produce viewTypes 4 and 5, which have no dedicated overload.
     */
    constructor(
        items: ArrayList<Any?>,
        dispatcher: Function1<*, *>,
        listener: Int
    ) : this(listener, dispatcher, items)

    /**
     * Builds a viewType 0 adapter over an empty list that setItems fills later. The other
     * CallbackDispatcher overloads take a Byte, Char or Int whose value is never read, and that
     * argument exists only so the overloads can be told apart.
     */
    constructor(dispatcher: CallbackDispatcher) : this(
        0,
        dispatcher as Any,
        java.util.ArrayList<Any>()
    )

    /**
     * The Byte marker selects viewType 1, whose rows are Actor entries bound into ActorViewHolder.
     */
    constructor(dispatcher: CallbackDispatcher, adapter: Byte) : this(
        1,
        dispatcher as Any,
        java.util.ArrayList<Any?>()
    )

    /**
     * The Char marker selects viewType 3, whose rows are Company entries bound into
     * CompanyViewHolder.
     */
    constructor(dispatcher: CallbackDispatcher, adapter: Char) : this(
        3,
        dispatcher as Any,
        java.util.ArrayList<Any?>()
    )

    /**
     * For viewType 2, items holds the Context used to build row views in code, not a list. The row
     * count and the row data are read from the dialog's currentChoices instead of from items.
     */
    constructor(dialog: FilterDialog, context: Context) : this(
        2,
        dialog as Any,
        context as Any
    )

    /**
     * viewType 10 matches no explicit branch in onBindViewHolder or onCreateViewHolder, so it
     * takes their else branches (Channel rows in ErrorViewHolder). onViewRecycled names it
     * explicitly so that its card state is cleared.
     */
    constructor(listener: SearchCallback) : this(
        10,
        listener as Any,
        java.util.ArrayList<Any?>()
    )

    /**
     * viewType 7 holds track rows. Binding indexes the list owned by each holder's loader, while
     * the row count comes from this adapter's own list.
     */
    constructor(value: Function1<*, *>) : this(
        7,
        value as Any,
        java.util.ArrayList<Any?>()
    )

    /**
     * The Int marker selects viewType 8, whose rows are Channel entries bound into
     * RadioChannelHolder.
     */
    constructor(dispatcher: CallbackDispatcher, adapter: Int) : this(
        8,
        dispatcher as Any,
        java.util.ArrayList<Any?>()
    )

    /**
     * viewType 6 holds Slide rows, and these are loaded through CardLoader with a key derived from
     * each slide.
     */
    constructor(listener: OnSlideListener) : this(
        6,
        listener as Any,
        java.util.ArrayList<Any?>()
    )

    /**
     * viewType 9 holds Comment rows with a five-star rating strip and a like button.
     */
    constructor(listener: DetailActionTask) : this(
        9,
        listener as Any,
        java.util.ArrayList<Any?>()
    )

    /**
     * Chooses its branch from the adapter's fixed viewType, not from the holder, so every row
     * within one adapter has the same shape. Each branch ends with a return, and the else branch
     * handles every viewType not listed, including 10.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Appended to the content description of a filter row that is not selected, so that row's
        // description is just its label.
        val empty = ""
        val dispatchListener = listener
        // INVISIBLE hides a check icon but keeps its layout space, so row text does not shift when
        // selection changes.
        val invisible = View.INVISIBLE
        val items = this.items
        when (viewType) {
            // Report rows: position must be within the list, because a plain index is used here
            // rather than getOrNull.
            0 -> {
                val holder = holder as RowHolder
                val item = (items as ArrayList<*>)[position] as UserReport
                val binding = holder.binding
                val context = (binding.J as LinearLayout).getContext()
                val work = item.work
                // A blank work value is replaced by a text made from "#" and the report id.
                // Otherwise work is shown as is.
                if (work.isBlank()) {
                    "#" + item.id
                } else {
                    work
                }.also { (binding.N as TextView).setText(it) }
                (binding.K as TextView).setText(item.text)
                (binding.I as TextView).setText(item.last)
                (binding.L as TextView).setText(item.created)
                // Both the status background and the text colour switch on isClosed, and each
                // state has its own pair of resources, so a recycled row always gets both reset.
                val status = binding.H as TextView
                item.status_label.also { status.setText(it) }
                if (item.isClosed()) {
                    status.setBackgroundResource(2131230895)
                    status.setTextColor(ContextCompat.getColor(context, 2131100503))
                } else {
                    status.setBackgroundResource(2131230879)
                    status.setTextColor(ContextCompat.getColor(context, 2131100471))
                }
                val unread = binding.M as TextView
                // setVisibility(0) shows the counter with a string formatted from unread. GONE (8)
                // in the else case removes it from the layout, so it takes no space.
                if (item.hasUnread) {
                    unread.setVisibility(0)
                    unread.setText(context.getString(2131887374, item.unread))
                } else {
                    unread.setVisibility(8)
                }
                // The listener captures the holder's owner, action code 1 and this report, so a
                // tap is dispatched with the report bound at this moment.
                val clickListener = DispatchClickListener(holder.owner, 1, item)
                (binding.J as LinearLayout).setOnClickListener(clickListener)
                return
            }
            // Actor rows use getOrNull, so a position past the end or a null entry binds nothing
            // and returns.
            1 -> {
                val holder = holder as ActorViewHolder
                val actor = (items as ArrayList<*>).getOrNull(position) as Actor?
                if (actor != null) {
                    val binding2 = holder.binding
                    binding2.title.setText(actor.displayName)
                    // The bio is trimmed and newlines become spaces so it shows on the single
                    // subtitle line, for example " singer\nactor " becomes "singer actor". An
                    // empty result hides the subtitle instead of showing a blank line.
                    val replace = actor.bio.trim().replace('\n', ' ')
                    val subtitle = binding2.subtitle
                    if (replace.length == 0) {
                        ViewUtils.setVisible(subtitle, false)
                    } else {
                        subtitle.setText(replace)
                        ViewUtils.setVisible(subtitle, true)
                    }
                    val roundedImageView = binding2.avatar
                    val textView = binding2.initials
                    val image = actor.image

                    val initialsSource = actor.initialsSource
                    // The background is reset and the initials hidden before every load. The
                    // callback handed to the loader carries the avatar, the initials view and
                    // initialsSource, which are not otherwise written here.
                    roundedImageView.setBackgroundResource(2131230900)
                    ViewUtils.setVisible(textView, false)
                    ImageLoader.load(
                        roundedImageView,
                        image,
                        0,
                        0,
                        false,
                        false,
                        false,
                        0,
                        ActionCallback(roundedImageView, textView, initialsSource, 6)
                    )
                    // Action code 3 with the actor, routed through the holder's owner.
                    val clickListener2 = DispatchClickListener(holder.owner, 3, actor)
                    holder.itemView.setOnClickListener(clickListener2)
                }
                return
            }
            // Filter rows: the list is the dialog's currentChoices, and getItemCount returns its
            // size, so the plain index stays in range.
            2 -> {
                val holder = holder as FilterItemViewHolder
                val dialog = dispatchListener as FilterDialog
                val item2 = dialog.currentChoices[position] as FilterItem
                val selected = item2.id
                // Selection is tested by id membership in filterState.selectedIds, so two choices
                // sharing an id show as selected together.
                val containsSelected = (dialog.selectionState.selectedIds as Set<*>).contains(selected)
                val titleView = holder.titleView
                val label = item2.label
                titleView.setText(label)
                // One flag drives typeface, colour, check icon, selected state and content
                // description together. For example, a selected label "Drama" gets the description
                // "Drama · ✓".
                titleView.setTypeface(
                    if (containsSelected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                )
                titleView.setTextColor(
                    ContextCompat.getColor(
                        dialog.context,
                        if (containsSelected) 2131100471 else 2131100505
                    )
                )
                val iconView = holder.iconView
                iconView.setVisibility(if (containsSelected) 0 else invisible)
                val itemView = holder.itemView
                itemView.setSelected(containsSelected)
                itemView.setContentDescription(
                    label + (if (containsSelected) " · ✓" else empty)
                )
                // The click listener receives the dialog, the choice, the holder and this adapter,
                // so a tap can change the selection and refresh rows.
                itemView.setOnClickListener(
                    FilterChoiceClickListener(dialog, item2, holder, this, 0)
                )
                return
            }
            // Company rows use getOrNull, so a missing entry binds nothing.
            3 -> {
                val holder = holder as CompanyViewHolder
                val company = (items as ArrayList<*>).getOrNull(position) as Company?
                if (company != null) {
                    val binding3 = holder.binding
                    binding3.title.setText(company.displayName)
                    // The URL is trimmed before the placeholder check, so surrounding spaces do
                    // not change the result. A real URL hides the initials and loads the image
                    // with no callback.
                    val imageUrl = company.image.trim()
                    val placeholderUrl = MediaUtils.isPlaceholderUrl(imageUrl)
                    val shapeableImageView = binding3.avatar
                    val textView2 = binding3.initials
                    if (!placeholderUrl) {
                        ViewUtils.setVisible(textView2, false)
                        MediaUtils.loadImageWithCallback(shapeableImageView, imageUrl, null)
                    } else {
                        // Clearing the drawable keeps a recycled row from showing the previous
                        // company's picture behind the initials. Text and colour both come from
                        // initialsSource.
                        shapeableImageView.setImageDrawable(null)
                        textView2.setText(ViewUtils.initialsOf(company.initialsSource))
                        textView2.setTextColor(ViewUtils.colorForName(company.initialsSource))
                        ViewUtils.setVisible(textView2, true)
                    }
                    // A positive count selects the format string filled with count, movies and
                    // series. Zero or below shows a fixed string with no arguments.
                    val count = company.count
                    val root = binding3.root
                    binding3.subtitle.setText(
                        if (count > 0) {
                            root.context.getString(
                                2131886408, *arrayOf<Any>(
                                    company.count,
                                    company.movies,
                                    company.series
                                )
                            )
                        } else {
                            root.context.getString(2131886410)
                        }
                    )
                    // Action code 19 with the company, routed through the holder's owner.
                    val clickListener3 = DispatchClickListener(holder.owner, 19, company)
                    holder.itemView.setOnClickListener(clickListener3)
                }
                return
            }
            // Choice rows are filled by DownloadDialogs.bindChoiceRow. The click listener gets the
            // holder, code 22 and this adapter rather than the row itself.
            4 -> {
                val holder = holder as LinearHolder
                val row = (items as ArrayList<*>)[position] as Row
                val layout = holder.layout
                DownloadDialogs.bindChoiceRow(layout, row)
                layout.setOnClickListener(DispatchClickListener(holder, 22, this))
                return
            }
            // The name, label and icon come straight from the item. The click listener is built on
            // this adapter with code 25 and the item.
            5 -> {
                val holder = holder as BindingHolder
                val item3 = (items as ArrayList<*>)[position] as NamedDrawableItem
                val binding4 = holder.binding
                (binding4.J as TextView).setText(item3.name)
                (binding4.K as TextView).setText(item3.label)
                (binding4.I as ImageView).setImageDrawable(item3.icon)
                (binding4.H as LinearLayout).setOnClickListener(
                    DispatchClickListener(this, 25, item3)
                )
                return
            }
            // Slide rows use a plain index, so position must be inside the list.
            6 -> {
                val holder = holder as PosterViewHolder
                val slide = (items as ArrayList<*>)[position] as Slide
                val poster = slide.poster
                val slideId = slide.id
                // Without a poster the id is null and the key ends with an empty part. For
                // example, slide 12 with poster 40 gives "hero:12:40", and slide 12 with no poster
                // gives "hero:12:".
                val id = if (poster != null) poster.id else null
                // Key shared by the card and its image loader for this slide.
                val cardKey = "hero:" + slideId + ":" + (id ?: "")
                val binding5 = holder.binding
                val root2 = binding5.root as FrameLayout
                // The root is prepared with the key before any view is written. onViewRecycled
                // clears the same root for viewType 6.
                CardLoader.prepare(root2, cardKey)

                // The title falls back from the slide to the poster title, then to an empty
                // string, and stays non-null.
                var slideTitle: String = slide.title
                if (slideTitle.isBlank()) {
                    slideTitle = (if (poster != null) poster.title else null) ?: ""
                }
                (binding5.title as TextView).setText(slideTitle)
                val image = binding5.image as ShapeableImageView
                // A blank title gives a null content description, not an empty one.
                image.setContentDescription(
                    if (slideTitle.isBlank()) null else slideTitle
                )
                // The list holds at most three parts: rating, year, and either classification or
                // genre.
                val arrayList = ArrayList<String>(3)
                if (poster != null) {
                    // Locale.US keeps a dot as the decimal separator, and one decimal place
                    // rounds, so an imdb value of 7.46 shows as "7.5". A rating of zero or below
                    // is left out.
                    if (poster.imdb > 0.0) {
                        val format = String.format(
                            Locale.US,
                            "%.1f",
                            *arrayOf(
                                poster.imdb as Any
                            )
                        )
                        arrayList.add(format)
                    }
                    if (poster.year > 0) {
                        arrayList.add(poster.year.toString())
                    }
                    // Classification wins over genre, and the first genre is used only when
                    // classification is blank and its displayTitle is non-blank.
                    if (!poster.classification.isBlank()) {
                        arrayList.add(CataloguePresentation.label(poster.classification))
                    } else {
                        val firstOrNull = poster.genres.firstOrNull() as Genre?
                        val genreTitle =
                            firstOrNull?.displayTitle
                        if (genreTitle != null && !genreTitle.isBlank()) {
                            arrayList.add(genreTitle)
                        }
                    }
                }
                // The parts are joined with a spaced bullet, for example ["8.1", "Drama"] gives
                // "8.1  •  Drama". No parts gives an empty string, which hides the info row below.
                val valueOf = arrayList.joinToString("  •  ")

                ViewUtils.setVisible(
                    binding5.movieRating as LinearLayout,
                    !valueOf.isBlank()
                )
                (binding5.movieInfo as TextView).setText(valueOf)
                // The star is shown only when a poster exists and its imdb value is above zero,
                // the same test that adds the rating text.
                ViewUtils.setVisible(
                    binding5.movieStar as ImageView,
                    (if (poster != null) poster.imdb else 0.0) > 0.0
                )
                // All three listeners share holder.holder and the slide and differ only by code: 0
                // for the whole card, 1 for the image, 2 for the action text.
                val holder2 = holder.holder
                val clickListener4 = PosterClickListener(holder2, slide, 0)
                holder.itemView.setOnClickListener(clickListener4)
                image.setOnClickListener(
                    PosterClickListener(holder2, slide, 1)
                )
                (binding5.movieDetail as TextView).setOnClickListener(
                    PosterClickListener(holder2, slide, 2)
                )

                // The poster image comes from UiUtils.getPosterImage and falls back to slide.image
                // when there is no poster or the call returns null. The backdrop prefers a
                // non-blank slide.image, then the poster cover, else null.
                val posterImage = (if (poster != null) UiUtils.getPosterImage(poster) else null) ?: slide.image
                val backdropImage = if (!slide.image.isBlank()) {
                    slide.image
                } else if (poster != null) {
                    poster.cover
                } else {
                    null
                }
                // Loads with the same cardKey passed to prepare above, and the backdrop view and
                // its image are passed as a single pair.
                CardLoader.load(
                    root2,
                    image,
                    cardKey,
                    posterImage,
                    0,
                    0,
                    listOf(Pair(binding5.moviePoster as ImageView, backdropImage)),
                    false,
                    false,
                    0,
                    false,
                    null
                )
                return
            }
            // Track rows read from the holder's loader list, while getItemCount counts this
            // adapter's list, so the two lists need the same length for every position to resolve.
            7 -> {
                val holder = holder as TrackViewHolder
                val loader = holder.loader
                val item5 = (loader.items as ArrayList<*>)[position] as TrackRow
                val binding6 = holder.state
                binding6.label.setText(item5.label)
                // A selected track shows its icon at full opacity. Otherwise the icon is invisible
                // but keeps its space, and the label drops to 75% opacity.
                val selected = item5.selected
                binding6.image.setVisibility(if (selected) 0 else invisible)
                binding6.label.setAlpha(if (selected) 1.0f else 0.75f)
                // The dispatcher gets the loader, code 8 and the holder, so the tapped position is
                // taken from the holder when clicked.
                binding6.container.setOnClickListener(
                    ClickDispatcher(loader, 8, holder)
                )
                return
            }
            // Channel rows use a plain index, so position must be inside the list.
            8 -> {
                val holder = holder as RadioChannelHolder
                val item6 = (items as ArrayList<*>)[position] as Channel
                val binding7 = holder.binding
                (binding7.title as TextView).setText(item6.title)
                // Blank parts are dropped before joining, so "FM" with a blank sublabel gives "FM"
                // with no dangling separator. If both are blank, classification is shown instead.
                val strArr =
                    arrayOf(item6.label, item6.sublabel)
                val filterNotNull = listOf(*strArr)
                val arrayList2 = ArrayList<String>()
                for (element in filterNotNull) {
                    if (!element.isBlank()) {
                        arrayList2.add(element)
                    }
                }
                val joinToString = arrayList2.joinToString(" · ")
                (binding7.subtitle as TextView).setText(
                    if (joinToString.isBlank()) item6.classification
                    else joinToString
                )
                val image = item6.image
                val placeholderUrl =
                    MediaUtils.isPlaceholderUrl(image)
                // For a placeholder URL the holder binds its fallback views itself. For a real
                // image, the frame's background and padding are cleared first so the loaded
                // picture fills it, and SwitchTask with code 21 receives the load result.
                if (placeholderUrl) {
                    holder.bindViews()
                } else {
                    val placeholder = binding7.iconFrame as FrameLayout
                    placeholder.setBackgroundResource(0)
                    placeholder.setPadding(0, 0, 0, 0)
                    MediaUtils.loadImageWithCallback(
                        binding7.icon as ImageView,
                        image,
                        SwitchTask(21, holder)::invoke
                    )
                }
                (binding7.root as LinearLayout).setOnClickListener(
                    ClickDispatcher(holder, 9, holder.listener)
                )
                return
            }
            // Comment rows use a plain index, so position must be inside the list.
            9 -> {
                val holder = holder as CommentViewHolder
                val comment = (items as ArrayList<*>)[position] as Comment
                val binding8 = holder.binding
                val context2 = (binding8.sequenceGenerator as LinearLayout).getContext()

                // The date and the text are each hidden when blank, so an empty comment shows only
                // its stars and like controls.
                val created = comment.created
                val createdView = binding8.dispatchQueue as TextView
                createdView.setText(created)
                ViewUtils.setVisible(
                    createdView,
                    !comment.created.isBlank()
                )
                val content = comment.content
                val textView3 = binding8.currentRequests as TextView
                textView3.setText(content)
                ViewUtils.setVisible(textView3, !comment.content.isBlank())
                val secondStar = binding8.primaryWorker as ImageView
                val thirdStar = binding8.responseStore as ImageView

                // The five star views are listed in display order, and fill is decided by their
                // position in this array. The star row is shown only for a positive rating.
                val starViews = arrayOf(
                    binding8.workers as ImageView,
                    secondStar,
                    thirdStar,
                    binding8.registeredListeners as ImageView,
                    binding8.eventListeners as ImageView
                )
                ViewUtils.setVisible(
                    binding8.mainThreadDelivery as LinearLayout,
                    comment.rating > 0
                )

                // A star is filled while its index is below the rating. A rating of 3 fills stars
                // 0 to 2 and leaves 3 and 4 empty, and a rating of 5 or more fills all five.
                var index = 0
                for (starView in listOf(*starViews)) {
                    val next = index + 1
                    val filled = index < comment.rating
                    starView.setImageResource(
                        if (filled) 2131231484 else 2131231485
                    )
                    starView.setImageTintList(
                        ColorStateList.valueOf(
                            ContextCompat.getColor(
                                context2,
                                if (filled) 2131100490 else 2131100503
                            )
                        )
                    )
                    index = next
                }
                // The likes text is formatted with the like count and is shown only when there is
                // at least one like.
                val likes = comment.likes
                val textView5 = binding8.incomingQueue as TextView
                if (likes > 0) {
                    textView5.setText(
                        (binding8.sequenceGenerator as LinearLayout).getContext()
                            .getString(2131887640, comment.likes)
                    )
                    ViewUtils.setVisible(textView5, true)
                } else {
                    ViewUtils.setVisible(textView5, false)
                }
                // The like tint turns on when liked is true or my_reaction equals "like" in any
                // case, so "LIKE" also counts.
                val colorStateList = ColorStateList.valueOf(
                    ContextCompat.getColor(
                        context2,
                        if (comment.liked || comment.my_reaction.equals(
                                "like",
                                ignoreCase = true
                            )
                        ) 2131100473 else 2131100503
                    )
                )
                val likeButton = binding8.requestHandler as ImageView
                likeButton.setImageTintList(colorStateList)
                // Action code 10 with the comment, routed through the holder's owner.
                likeButton.setOnClickListener(
                    ClickDispatcher(holder.owner, 10, comment)
                )
                return
            }
            else -> {
                // Search channel rows use getOrNull, so a missing entry binds nothing.
                val holder = holder as ErrorViewHolder
                val channel = (items as ArrayList<*>).getOrNull(position) as Channel?
                if (channel != null) {
                    val searchCallback = dispatchListener as SearchCallback
                    // The key joins a fixed prefix, the channel id and the image. The same key
                    // goes to CardLoader.prepare and CardLoader.load below.
                    val combineHash = "search:channel:" + channel.id + ":" + channel.image
                    val binding9 = holder.binding
                    val root3 = binding9.root
                    CardLoader.prepare(root3, combineHash)
                    binding9.title.setText(channel.title)
                    // The subtitle prefers sublabel and falls back to label, and it is hidden only
                    // when both are blank.
                    val label2 = channel.sublabel
                    val sublabel = if (label2.isBlank()) channel.label else label2
                    binding9.subtitle.setText(sublabel)
                    ViewUtils.setVisible(
                        binding9.subtitle,
                        !sublabel.isBlank()
                    )
                    // The initials view shows the raw label and is hidden when the label is blank.
                    binding9.initials.setText(channel.label)
                    ViewUtils.setVisible(
                        binding9.initials,
                        !channel.label.isBlank()
                    )
                    // The tap goes to the SearchCallback with code 11 and the channel.
                    val clickListener5 =
                        ClickDispatcher(searchCallback, 11, channel)
                    root3.setOnClickListener(clickListener5)
                    // The avatar image is loaded into the prepared root under the same key, with
                    // no extra image pairs.
                    CardLoader.load(
                        root3,
                        binding9.avatar,
                        combineHash,
                        channel.image,
                        0,
                        0,
                        emptyList(),
                        false,
                        false,
                        0,
                        false,
                        null
                    )
                }
                return
            }
        }
    }

    /**
     * Ignores its viewType parameter and switches on the adapter's own viewType. Inflating
     * branches look up required children one by one, and the id variable holds the last id tried,
     * so the exception names the first child that is missing.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val listener = this.listener
        when (this.viewType) {
            0 -> {
                // All six text children must be present, and they are passed to d1_2 with the root
                // in this lookup order.
                val inflate = android.view.LayoutInflater.from(parent.context).inflate(R.layout.item_episode_profile, parent, false)
                var id = 2131362691
                val episodeProfile = ViewBindings.findChildViewById<TextView>(inflate, id)

                if (episodeProfile != null) {
                    id = 2131363297
                    val episodeBio = ViewBindings.findChildViewById<TextView>(inflate, id)

                    if (episodeBio != null) {
                        id = 2131363386
                        val episodeTitle = ViewBindings.findChildViewById<TextView>(inflate, id)

                        if (episodeTitle != null) {
                            id = 2131363408
                            val watchedWebLink = ViewBindings.findChildViewById<TextView>(inflate, id)
                            if (watchedWebLink != null) {
                                id = 2131363493
                                val watchedText = ViewBindings.findChildViewById<TextView>(inflate, id)
                                if (watchedText != null) {
                                    id = 2131363587
                                    val watchedCountText = ViewBindings.findChildViewById<TextView>(inflate, id)
                                    if (watchedCountText != null) {
                                        // RowHolder receives this adapter along with the binding.
                                        return RowHolder(
                                            this,
                                            d1_2(
                                                inflate as LinearLayout,
                                                episodeProfile,
                                                episodeBio,
                                                episodeTitle,
                                                watchedWebLink,
                                                watchedText,
                                                watchedCountText
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                throw NullPointerException("Missing required view with ID: " + inflate.resources.getResourceName(id))
            }
            // Actor rows need an avatar, initials and two text views, and each is looked up in
            // order.
            1 -> {
                val inflate2 = android.view.LayoutInflater.from(parent.context).inflate(R.layout.item_actor_row, parent, false)
                var id2 = 2131361898
                val actorAvatar = ViewBindings.findChildViewById<ShapeableImageView>(inflate2, id2)
                if (actorAvatar != null) {
                    id2 = 2131361899
                    val actorInitials = ViewBindings.findChildViewById<TextView>(inflate2, id2)
                    if (actorInitials != null) {
                        id2 = 2131361901
                        val actorName = ViewBindings.findChildViewById<TextView>(inflate2, id2)
                        if (actorName != null) {
                            id2 = 2131361902
                            val actorDetail = ViewBindings.findChildViewById<TextView>(inflate2, id2)
                            if (actorDetail != null) {
                                return ActorViewHolder(
                                    this,
                                    ItemBinding(
                                        (inflate2 as LinearLayout),
                                        actorAvatar,
                                        actorInitials,
                                        actorName,
                                        actorDetail
                                    )
                                )
                            }
                        }
                    }
                }
                throw NullPointerException("Missing required view with ID: " + inflate2.resources.getResourceName(id2))
            }
            // Built in code from the Context in items: a horizontal row (orientation 0),
            // vertically centred (gravity 16), at least 56dp high, with 12dp padding on every
            // side.
            2 -> {
                val context2 = items as Context
                val linearLayout = LinearLayout(context2)
                linearLayout.setOrientation(0)
                linearLayout.setGravity(16)
                linearLayout.setMinimumHeight(ViewUtils.dpToPx(context2, 56.0f))
                linearLayout.setPadding(
                    ViewUtils.dpToPx(context2, 12.0f),
                    ViewUtils.dpToPx(context2, 12.0f),
                    ViewUtils.dpToPx(context2, 12.0f),
                    ViewUtils.dpToPx(context2, 12.0f)
                )
                linearLayout.setClickable(true)
                linearLayout.setFocusable(true)
                val dialog = listener as FilterDialog
                // The row fills the parent's width and wraps its height.
                linearLayout.setLayoutParams(LayoutParams(-1, -2))
                // The title starts in the unselected colour, and binding recolours it on every
                // bind.
                val titleView = TextView(context2)
                titleView.setTextSize(15.0f)
                titleView.setTextColor(ContextCompat.getColor(dialog.context, 2131100505))
                val checkView = ImageView(context2)
                checkView.setImageResource(2131231220)
                checkView.setImageTintList(ContextCompat.getColorStateList(context2, 2131100471))
                // The check icon is hidden from accessibility because the row's content
                // description already carries the selection mark.
                checkView.setImportantForAccessibility(2)
                // A zero width with weight 1 lets the title take all space the 24dp icon and its
                // 12dp start margin leave free.
                linearLayout.addView(titleView, LinearLayout.LayoutParams(0, -2, 1.0f))
                val marginLayoutParams = LinearLayout.LayoutParams(
                    ViewUtils.dpToPx(context2, 24.0f),
                    ViewUtils.dpToPx(context2, 24.0f)
                )
                marginLayoutParams.setMarginStart(ViewUtils.dpToPx(context2, 12.0f))
                linearLayout.addView(checkView, marginLayoutParams)
                return FilterItemViewHolder(checkView, linearLayout, titleView)
            }
            // Company rows follow the same avatar, initials and two-text pattern as actor rows.
            3 -> {
                val inflate3 = android.view.LayoutInflater.from(parent.context).inflate(R.layout.item_company_row, parent, false)
                var id3 = 2131362245
                val companyAvatar = ViewBindings.findChildViewById<ShapeableImageView>(inflate3, id3)
                if (companyAvatar != null) {
                    id3 = 2131362246
                    val initialsView = ViewBindings.findChildViewById<TextView>(inflate3, id3)
                    if (initialsView != null) {
                        id3 = 2131362247
                        val companyName = ViewBindings.findChildViewById<TextView>(inflate3, id3)
                        if (companyName != null) {
                            id3 = 2131362248
                            val companyDetails = ViewBindings.findChildViewById<TextView>(inflate3, id3)
                            if (companyDetails != null) {
                                return CompanyViewHolder(
                                    this,
                                    ItemBinding(
                                        (inflate3 as LinearLayout),
                                        companyAvatar,
                                        initialsView,
                                        companyName,
                                        companyDetails
                                    )
                                )
                            }
                        }
                    }
                }
                throw NullPointerException("Missing required view with ID: " + inflate3.resources.getResourceName(id3))
            }
            // Choice rows come from DownloadDialogs.createChoiceRow with the parent's context and
            // no initial data, and binding fills them later.
            4 -> {
                val context3 = parent.getContext()
                val createChoiceRow = DownloadDialogs.createChoiceRow(context3, null)
                return LinearHolder(createChoiceRow)
            }
            // Three children are required, and the root is passed on as a LinearLayout.
            5 -> {
                val inflate4 = android.view.LayoutInflater.from(parent.context).inflate(R.layout.item_avatar_row, parent, false)
                var id4 = 2131362998
                val avatarImage = ViewBindings.findChildViewById<ImageView>(inflate4, id4)
                if (avatarImage != null) {
                    id4 = 2131362999
                    val avatarDetail = ViewBindings.findChildViewById<TextView>(inflate4, id4)
                    if (avatarDetail != null) {
                        id4 = 2131363001
                        val avatarDescription = ViewBindings.findChildViewById<TextView>(inflate4, id4)
                        if (avatarDescription != null) {
                            return BindingHolder(
                                xc((inflate4 as LinearLayout), avatarImage, avatarDetail, avatarDescription)
                            )
                        }
                    }
                }
                throw NullPointerException("Missing required view with ID: " + inflate4.resources.getResourceName(id4))
            }
            // Some children are checked only for presence and are not passed into the binding, yet
            // a missing one still throws.
            6 -> {
                val inflate5 = android.view.LayoutInflater.from(parent.context).inflate(R.layout.item_account_section, parent, false)
                var id5 = 2131362604
                if (ViewBindings.findChildViewById<LinearLayout>(inflate5, id5) != null) {
                    id5 = 2131362608
                    val moviePoster = ViewBindings.findChildViewById<ImageView>(inflate5, id5)
                    if (moviePoster != null) {
                        id5 = 2131362609
                        val movieRating = ViewBindings.findChildViewById<LinearLayout>(inflate5, id5)
                        if (movieRating != null) {
                            id5 = 2131362610
                            val movieStar = ViewBindings.findChildViewById<ImageView>(inflate5, id5)
                            if (movieStar != null) {
                                id5 = 2131362611
                                val movieInfo = ViewBindings.findChildViewById<TextView>(inflate5, id5)
                                if (movieInfo != null) {
                                    id5 = 2131362612
                                    if (ViewBindings.findChildViewById<TextView>(inflate5, id5) != null) {
                                        id5 = 2131362616
                                        val movieCategory = ViewBindings.findChildViewById<ShapeableImageView>(inflate5, id5)
                                        if (movieCategory != null) {
                                            id5 = 2131362617
                                            val movieTitle = ViewBindings.findChildViewById<TextView>(inflate5, id5)
                                            if (movieTitle != null) {
                                                id5 = 2131362618
                                                val movieDetail = ViewBindings.findChildViewById<TextView>(inflate5, id5)
                                                if (movieDetail != null) {
                                                    return PosterViewHolder(
                                                        this,
                                                        ConstraintBinding(
                                                            inflate5 as FrameLayout,
                                                            moviePoster,
                                                            movieRating,
                                                            movieStar,
                                                            movieInfo,
                                                            movieCategory,
                                                            movieTitle,
                                                            movieDetail
                                                        )
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                throw NullPointerException("Missing required view with ID: " + inflate5.resources.getResourceName(id5))
            }
            // Track rows need an icon and a label, and the binding also keeps the root.
            7 -> {
                val inflate6 = android.view.LayoutInflater.from(parent.context).inflate(R.layout.item_track, parent, false)
                var id6 = 2131363466
                val iconView = ViewBindings.findChildViewById<ImageView>(inflate6, id6)
                if (iconView != null) {
                    id6 = 2131363467
                    val labelView = ViewBindings.findChildViewById<TextView>(inflate6, id6)
                    if (labelView != null) {
                        return TrackViewHolder(
                            this,
                            HeaderBinding(iconView, (inflate6 as LinearLayout), labelView)
                        )
                    }
                }
                throw NullPointerException("Missing required view with ID: " + inflate6.resources.getResourceName(id6))
            }
            // Two lookups here only confirm presence. The root, the image, three text views and
            // the frame go into the binding.
            8 -> {
                val inflate7 = android.view.LayoutInflater.from(parent.context).inflate(R.layout.item_account_frame, parent, false)
                var id7 = 2131363326
                if (ViewBindings.findChildViewById<TextView>(inflate7, id7) != null) {
                    id7 = 2131363327
                    val channelImage = ViewBindings.findChildViewById<ImageView>(inflate7, id7)
                    if (channelImage != null) {
                        id7 = 2131363328
                        val channelTitle = ViewBindings.findChildViewById<TextView>(inflate7, id7)
                        if (channelTitle != null) {
                            id7 = 2131363329
                            val channelSubtitle = ViewBindings.findChildViewById<TextView>(inflate7, id7)
                            if (channelSubtitle != null) {
                                id7 = 2131363330
                                if (ViewBindings.findChildViewById<ImageView>(inflate7, id7) != null) {
                                    id7 = 2131363331
                                    val progressView = ViewBindings.findChildViewById<TextView>(inflate7, id7)
                                    if (progressView != null) {
                                        id7 = 2131363336
                                        val progressBar = ViewBindings.findChildViewById<FrameLayout>(inflate7, id7)
                                        if (progressBar != null) {
                                            return RadioChannelHolder(
                                                this,
                                                ChannelBinding(
                                                    (inflate7 as LinearLayout),
                                                    channelImage,
                                                    channelTitle,
                                                    channelSubtitle,
                                                    progressView,
                                                    progressBar
                                                )
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                throw NullPointerException("Missing required view with ID: " + inflate7.resources.getResourceName(id7))
            }
            // Comment rows need eleven children, including the five star images in order, and any
            // missing one throws with its resource name.
            9 -> {
                val inflate8 = android.view.LayoutInflater.from(parent.context).inflate(R.layout.item_actor_profile, parent, false)
                var id8 = 2131362257
                val actorProfile = ViewBindings.findChildViewById<TextView>(inflate8, id8)
                if (actorProfile != null) {
                    id8 = 2131362697
                    val idWebLink = ViewBindings.findChildViewById<ImageView>(inflate8, id8)
                    if (idWebLink != null) {
                        id8 = 2131362700
                        val watchedWebLink = ViewBindings.findChildViewById<TextView>(inflate8, id8)
                        if (watchedWebLink != null) {
                            id8 = 2131363259
                            val starView1 = ViewBindings.findChildViewById<ImageView>(inflate8, id8)
                            if (starView1 != null) {
                                id8 = 2131363260
                                val starView2 = ViewBindings.findChildViewById<ImageView>(inflate8, id8)
                                if (starView2 != null) {
                                    id8 = 2131363261
                                    val starView3 = ViewBindings.findChildViewById<ImageView>(inflate8, id8)
                                    if (starView3 != null) {
                                        id8 = 2131363262
                                        val starView4 = ViewBindings.findChildViewById<ImageView>(inflate8, id8)
                                        if (starView4 != null) {
                                            id8 = 2131363263
                                            val starView5 = ViewBindings.findChildViewById<ImageView>(inflate8, id8)
                                            if (starView5 != null) {
                                                id8 = 2131363264
                                                val watchedCount = ViewBindings.findChildViewById<LinearLayout>(inflate8, id8)
                                                if (watchedCount != null) {
                                                    id8 = 2131363408
                                                    val watchedCountText = ViewBindings.findChildViewById<TextView>(inflate8, id8)
                                                    if (watchedCountText != null) {
                                                        return CommentViewHolder(
                                                            this,
                                                            RequestQueue(
                                                                (inflate8 as LinearLayout),
                                                                actorProfile,
                                                                idWebLink,
                                                                watchedWebLink,
                                                                starView1,
                                                                starView2,
                                                                starView3,
                                                                starView4,
                                                                starView5,
                                                                watchedCount,
                                                                watchedCountText
                                                            )
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                throw NullPointerException("Missing required view with ID: " + inflate8.resources.getResourceName(id8))
            }
            else -> {
                val inflate9 = android.view.LayoutInflater.from(parent.context).inflate(R.layout.item_channel_row, parent, false)
                var id9 = 2131362202
                val channelAvatar = ViewBindings.findChildViewById<ShapeableImageView>(inflate9, id9)
                if (channelAvatar != null) {
                    id9 = 2131362203
                    val channelLabel = ViewBindings.findChildViewById<TextView>(inflate9, id9)
                    if (channelLabel != null) {
                        id9 = 2131362204
                        if (ViewBindings.findChildViewById<TextView>(inflate9, id9) != null) {
                            id9 = 2131362205
                            val channelSubtitle = ViewBindings.findChildViewById<TextView>(inflate9, id9)
                            if (channelSubtitle != null) {
                                id9 = 2131362206
                                val channelPresentation = ViewBindings.findChildViewById<TextView>(inflate9, id9)
                                if (channelPresentation != null) {
                                    return ErrorViewHolder(
                                        ItemBinding(
                                            (inflate9 as LinearLayout),
                                            channelAvatar,
                                            channelLabel,
                                            channelSubtitle,
                                            channelPresentation
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
                throw NullPointerException("Missing required view with ID: " + inflate9.resources.getResourceName(id9))
            }
        }
    }

    /**
     * Only viewTypes 10 and 6 prepare and load through CardLoader, so only they clear it here. The
     * viewType 10 branch checks for a ViewGroup first, while viewType 6 casts directly because its
     * root is a FrameLayout.
     */
    override fun onViewRecycled(holder: ViewHolder) {
        when (viewType) {
            10 -> {
                val holder = holder as ErrorViewHolder
                val itemView = holder.itemView
                val viewGroup = if (itemView is ViewGroup) itemView else null
                if (viewGroup != null) {
                    CardLoader.clear(viewGroup)
                }
            }
            6 -> {
                val holder = holder as PosterViewHolder
                CardLoader.clear(holder.itemView as ViewGroup)
            }
        }
    }

    /**
     * Filter rows are counted from the dialog's currentChoices. Every other viewType counts this
     * adapter's list, which for viewType 7 must match the loader list used during binding.
     */
    override fun getItemCount(): Int {
        val dispatchListener = listener
        return when (viewType) {
            2 -> (dispatchListener as FilterDialog).currentChoices.size
            1 -> (items as ArrayList<*>).size
            3 -> (items as ArrayList<*>).size
            9 -> (items as ArrayList<*>).size
            7 -> (items as ArrayList<*>).size
            8 -> (items as ArrayList<*>).size
            5 -> (items as ArrayList<*>).size
            4 -> (items as ArrayList<*>).size
            6 -> (items as ArrayList<*>).size
            0 -> (items as ArrayList<*>).size
            else -> (items as ArrayList<*>).size
        }
    }

    /**
     * Replaces the contents in place and keeps the same ArrayList object, which the public
     * constructor's caller may also hold.
     */
    fun setItems(items: List<Any?>) {
        when (viewType) {
            // The old snapshot must be taken before clear, because diffing the live list against
            // itself would report no change. For example, going from [A, B] to [B, C], the copy
            // still holds A and B when the diff runs.
            0 -> {
                val list = this.items as ArrayList<Any?>
                val copyOf = list.toList()
                list.clear()
                list.addAll(items)
                val copyOf2 = list.toList()
                // The diff runs on the calling thread with move detection off (false), then
                // dispatches insert, remove and change notifications to this adapter.
                DiffUtil.calculateDiff(ItemDiffCallback(copyOf, copyOf2, 0), false)
                    .dispatchUpdatesTo(this)
            }
            else -> {
                // Same snapshot, replace and diff sequence as viewType 0, using the same
                // ItemDiffCallback code 0.
                val list = this.items as ArrayList<Any?>
                val copyOf = list.toList()
                list.clear()
                list.addAll(items)
                val copyOf2 = list.toList()
                DiffUtil.calculateDiff(ItemDiffCallback(copyOf, copyOf2, 0), false)
                    .dispatchUpdatesTo(this)
            }
        }
    }
}
