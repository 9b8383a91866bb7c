/*
 * Drives one RecyclerView in one of four modes fixed at construction: home buttons, a match list
 * with group headers, notifications, or search entries. The chosen constructor sets viewType and
 * stores its arguments in the untyped fields primary, secondary and items, so every later method
 * switches on viewType and casts those fields back. Lists arrive through submitItems, which swaps
 * the contents of the backing ArrayList and dispatches a DiffUtil result. onCreateViewHolder
 * builds the binding for the mode by looking up each required child view, throwing if one is
 * absent. onBindViewHolder then fills the row and wires click listeners that carry the row's data
 * back to the handlers.
 */
package app.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.artwork.MediaUtils
import app.artwork.ViewUtils
import app.databinding.ChannelBinding
import app.databinding.MatchRowBinding
import app.databinding.NotificationRowBinding
import app.databinding.HeaderBinding
import app.diagnostics.SwitchTask
import app.download.ActionThunk
import app.home.adapter.SearchCallback
import app.home.adapter.SpinnerViewHolder
import app.library.LocalizedStrings
import app.matches.actions.ListHeader
import app.matches.actions.ListHeaderHolder
import app.matches.actions.ListItem
import app.matches.actions.MatchClickHandler
import app.matches.actions.MatchItem
import app.matches.actions.MatchRowHolder
import app.notifications2.NotificationActionHandler
import app.notifications2.NotificationClickListener
import app.notifications2.NotificationHolder
import app.ui2.ItemDiffCallback
import com.garvenix.orgs.data.model.AppNotification
import com.garvenix.orgs.data.model.HomeButton
import com.garvenix.orgs.data.model.Match
import com.garvenix.orgs.R

class HomeSectionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Its meaning depends on viewType: the second handler in modes 1 to 3, or a nullable string in
     * mode 0 that is passed along on every button bind.
     */
    val secondary: Any?
    val primary: Any
    /**
     * In modes 1 to 3 this is the backing ArrayList, mutated in place by submitItems. In mode 0 it
     * holds the choose callback, and the button list lives in primary instead.
     */
    val items : Any
    // 0: home buttons, 1: match list, 2: notifications, 3: search entries
    val viewType: Int

    /**
     * Mode 2 starts with an empty list, so no rows show until submitItems is called; param becomes
     * primary and onNotificationRemove becomes secondary.
     */
    constructor(param : NotificationActionHandler, onNotificationRemove : NotificationActionHandler) : super() {
        this.viewType = 2
        this.items =  ArrayList<AppNotification?>()
        this.secondary = onNotificationRemove
        this.primary = param

    }

    /**
     * Mode 1 holds ListItem entries, a mix of ListHeader and MatchItem, and also starts empty.
     */
    constructor(param : MatchClickHandler, onNotificationRemove : MatchClickHandler) : super() {
        this.viewType = 1
        this.items =  ArrayList<ListItem?>()
        this.secondary = onNotificationRemove
        this.primary = param

    }


    /**
     * Mode 0 receives its button list here and keeps it in primary; getItemCount reads that list
     * directly, so submitItems never changes what this mode shows.
     */
    constructor(entries: List<HomeButton>, secondary: String?, choose: (HomeButton) -> Unit) : super() {
        this.viewType = 0
        this.primary = entries
        this.secondary = secondary
        this.items = choose
    }

    /**
     * Mode 3 takes two SearchCallback values; onBindViewHolder decides which view of a row
     * triggers which one.
     */
    constructor(onClick : SearchCallback, onRemove : SearchCallback) : super() {
        this.viewType = 3
        this.items =  ArrayList<String?>()
        this.secondary = onRemove
        this.primary = onClick

    }
    /**
     * Mode 0 counts the button list in primary; every other mode counts the ArrayList in items,
     * which is 0 until submitItems has run.
     */
    override fun getItemCount(): Int {
        return when (viewType) {
            0 -> {
               (primary as List<*>).size
            }
            else -> {
                (items as ArrayList<*>).size
            }
        }
    }

    /**
     * Only the match list mixes layouts: a ListHeader at the position yields 1 and anything else
     * 0, and this value reaches onCreateViewHolder as type. Other modes use the RecyclerView
     * default, so all of their rows share one layout.
     */
    override fun getItemViewType(position: Int): Int {
        return when (viewType) {
            1 -> if ((items as ArrayList<*>)[position] is ListHeader) 1 else 0
            else -> super.getItemViewType(position)
        }
    }

    /**
     * Branches on the adapter mode, not on the per-row type. Each branch casts the holder to the
     * class that the matching onCreateViewHolder branch built, so the two methods must stay in
     * step or the cast throws ClassCastException.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (viewType) {
            0 -> {
                val hb = holder as ButtonViewHolder
                val b  = (primary as List<*>)[position] as HomeButton
                // The holder, the code 12 and this adapter are bundled into an ActionThunk, which
                // HomeButtonViews.bind receives together with the binding, the button and secondary.
                HomeButtonViews.bind(hb.binding , b , secondary as String? , ActionThunk(hb, 12 , this))
            }
            1 -> {
                // A ListHeader goes to bindHeaderRow and a MatchItem to bindMatchRow with its
                // match. Any other entry, including null, throws NoWhenBranchMatchedException.
                val item = (items as ArrayList<*>)[position] as ListItem?
                if (item is ListHeader) {
                    bindHeaderRow(holder as ListHeaderHolder, item)
                } else if (item is MatchItem) {
                    bindMatchRow(holder as MatchRowHolder, item.match)
                } else { throw NoWhenBranchMatchedException() }
            }
            2 -> {
                val h = holder as NotificationHolder
                val n = (items as ArrayList<*>)[position] as AppNotification
                h.binding.let { b ->
                    val root = b.root as LinearLayout
                    val ctx = root.context
                    val title = b.title as TextView
                    title.text = n.title
                    val body = b.body as TextView
                    body.text = n.body
                    (b.created as TextView).text = n.created
                    val contextText = b.contextText as TextView
                    // The context line is shown only when n.context has non-whitespace text;
                    // otherwise it is set to GONE, so the text left from a recycled row stays
                    // invisible.
                    if (!n.context.isBlank()) { contextText.text = n.context; contextText.visibility = View.VISIBLE } else contextText.visibility = View.GONE
                    // Unread rows show the dot and keep full opacity; read rows dim the title to
                    // 0.75 and the body to 0.7.
                    val unread = !n.is_read
                    (b.unreadDot as View).visibility = if (unread) View.VISIBLE else View.GONE
                    title.alpha = if (unread) 1f else 0.75f
                    body.alpha = if (unread) 1f  else 0.7f
                    // The category picks a drawable and colour resource pair: movies, series and
                    // channels each have their own pair, and any other category falls to the last
                    // pair.
                    val (iconRes, tintAttr) = when (n.category) {
                        "movies"   -> Pair(2131231322, 2131100471)
                        "series"   -> Pair(2131231477, 2131100490)
                        "channels" -> Pair(2131231296, 2131100501)
                        else       -> Pair(2131231210, 2131100504)
                    }
                    val icon = b.icon as ImageView
                    icon.setImageResource(iconRes)
                    // The second value of the pair is resolved with ContextCompat.getColor and
                    // applied as the icon's colour filter.
                    icon.setColorFilter(ContextCompat.getColor(ctx, tintAttr))

                    val adapter = h.adapter
                    // Both listeners share the holder's adapter and the notification; they differ
                    // only in the last argument, 0 for the whole row and 1 for the action button.
                    root.setOnClickListener(NotificationClickListener(adapter, n, 0))
                    (b.actionButton as ImageView).setOnClickListener(NotificationClickListener(adapter, n, 1))
                }
            }
            else -> {
                val h = holder as SpinnerViewHolder
                // getOrNull makes a position past the end of items yield null. The row is then
                // left as it was last bound instead of throwing.
                val label = (items as ArrayList<*>).getOrNull(position) as String?

                if (label != null) {
                    val onClick  = primary as SearchCallback
                    val  onRemove  = secondary as SearchCallback
                    h.binding.let { b ->
                        b.label.text = label
                        // A tap on the label goes to onClick with code 12, and a tap on the image
                        // goes to onRemove with code 13; both carry the label string.
                        b.label.setOnClickListener(ClickDispatcher(onClick, 12, label))
                        b.image.setOnClickListener(ClickDispatcher(onRemove, 13, label))
                    }

                }
            }
        }
    }

    /**
     * The layout is chosen by the adapter mode, plus the type from getItemViewType in the match
     * list. Each branch inflates its layout and looks up every child its binding needs, in a fixed
     * order.
     */
    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> {
                val context = parent.context
                // The view that HomeButtonViews.create returns for the context and true becomes the binding of a
                // ButtonViewHolder.
                ButtonViewHolder(HomeButtonViews.create(context, true))
            }
            1 -> {
                val inflater = LayoutInflater.from(parent.context)
                // Type 1 marks a ListHeader row; any other type falls through to the match-row
                // layout below.
                if (type == 1) {
                    val view = inflater.inflate(2131558539, parent, false)
                    // missingId always holds the ID of the lookup in progress. The nested checks
                    // stop at the first null, so the exception names the first absent view.
                    var missingId = 2131362592
                    val arrow = view.findViewById<ImageView>(R.id.arrow_2)
                    if (arrow != null) {
                        missingId = 2131362593
                        val subtitle = view.findViewById<TextView>(R.id.subtitle)
                        if (subtitle != null) {
                            missingId = 2131362594
                            val liveDot: View? = view.findViewById(R.id.live_dot)
                            if (liveDot != null) {
                                missingId = 2131362595
                                val logo = view.findViewById<ImageView>(R.id.logo)
                                if (logo != null) {
                                    missingId = 2131362596
                                    val title = view.findViewById<TextView>(R.id.home_section_adapter_title)
                                    if (title != null) {
                                        val root = view as LinearLayout
                                        val binding = ChannelBinding(root, arrow, subtitle, liveDot, logo, title)
                                        // The header holder keeps this adapter, which
                                        // bindHeaderRow reads back as holder.adapter for the group
                                        // click dispatcher.
                                        return ListHeaderHolder(this, binding)
                                    }
                                }
                            }
                        }
                    }
                    // This line is reached only when a lookup returned null; getResourceName turns
                    // missingId into a readable resource name for the message.
                    throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
                }
                val view = inflater.inflate(2131558538, parent, false)
                var missingId = 2131362007
                val awayLogo = view.findViewById<ImageView>(R.id.away_logo)
                if (awayLogo != null) {
                    missingId = 2131362008
                    val awayName = view.findViewById<TextView>(R.id.away_name)
                    if (awayName != null) {
                        missingId = 2131362645
                        val homeLogo = view.findViewById<ImageView>(R.id.home_logo)
                        if (homeLogo != null) {
                            missingId = 2131362646
                            val homeName = view.findViewById<TextView>(R.id.home_name)
                            if (homeName != null) {
                                missingId = 2131362730
                                val centerText = view.findViewById<TextView>(R.id.center_text)
                                if (centerText != null) {
                                    missingId = 2131362732
                                    val channelName = view.findViewById<TextView>(R.id.channel_name)
                                    if (channelName != null) {
                                        missingId = 2131362733
                                        // This view is only checked for presence, in the same
                                        // first-null-wins chain; it is not kept in the
                                        // MatchRowBinding.
                                        if (view.findViewById<ImageView>(R.id.home_section_adapter_2) != null) {
                                            val root = view as LinearLayout
                                            missingId = 2131362741
                                            val status = view.findViewById<TextView>(R.id.status)
                                            if (status != null) {
                                                missingId = 2131362767
                                                val channelIcon = view.findViewById<ImageView>(R.id.channel_icon)
                                                if (channelIcon != null) {
                                                    // root is passed twice, as the binding root and as
                                                    // background. bindMatchRow uses background for the
                                                    // row drawable and the click listener.
                                                    val binding = MatchRowBinding(root, awayLogo, awayName, homeLogo, homeName,
                                                        centerText, channelName, root, status, channelIcon)
                                                    return MatchRowHolder(this, binding)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
            }
            2 -> {
                // The inflated view is searched by the same lookup chain, which ends in a
                // NotificationRowBinding of eight views.
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false)
                var missingId = 2131362042
                val body = view.findViewById<TextView>(R.id.body_2)
                if (body != null) {
                    missingId = 2131362076
                    val actionButton = view.findViewById<ImageView>(R.id.action_button_2)
                    if (actionButton != null) {
                        missingId = 2131362259
                        val contextText = view.findViewById<TextView>(R.id.context_text)
                        if (contextText != null) {
                            missingId = 2131362370
                            val unreadDot: View? = view.findViewById(R.id.unread_dot)
                            if (unreadDot != null) {
                                missingId = 2131362657
                                val icon = view.findViewById<ImageView>(R.id.icon)
                                if (icon != null) {
                                    missingId = 2131363408
                                    val created = view.findViewById<TextView>(R.id.created)
                                    if (created != null) {
                                        missingId = 2131363412
                                        val title = view.findViewById<TextView>(R.id.title_view_6)
                                        if (title != null) {
                                            val root = view as LinearLayout
                                            val binding = NotificationRowBinding(root, body, actionButton, contextText,
                                                unreadDot, icon, created, title)
                                            // NotificationHolder gets this adapter;
                                            // onBindViewHolder reads it back as h.adapter to build
                                            // the click listeners.
                                            return NotificationHolder(this, binding)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_home_image, parent, false)
                var missingId = 2131362226
                val image = view.findViewById<ImageView>(R.id.image_2)
                if (image != null) {
                    missingId = 2131362227
                    val label = view.findViewById<TextView>(R.id.home_section_adapter_label)
                    if (label != null) {
                        val root = view as LinearLayout
                        val binding = HeaderBinding(image, root, label)
                        // SpinnerViewHolder receives only the binding; the search callbacks are
                        // attached at bind time from primary and secondary.
                        return SpinnerViewHolder(binding)
                    }
                }
                throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
            }
        }
    }

    /** Mode 2's backing list, typed: the notifications shown, in place. */
    @Suppress("UNCHECKED_CAST")
    val itemSource: ArrayList<AppNotification>
        get() = items as ArrayList<AppNotification>

    /** Mode 2: shows [list], the notifications loader's name for submitItems. */
    fun setAllItems(list: List<AppNotification>) = submitItems(list)

    // Replaces the list contents and dispatches the computed diff.
    fun submitItems(list: List<*>) {
        @Suppress("UNCHECKED_CAST")
        val current = items as ArrayList<Any?>
        // Snapshots are taken before and after the in-place swap because DiffUtil needs two
        // distinct lists. Comparing current with itself would report no change.
        val oldItems = current.toList()
        // Clearing and refilling keeps the same ArrayList instance, which is the one that
        // getItemCount and onBindViewHolder cast from items.
        current.clear()
        current.addAll(list)
        val newItems = current.toList()
        // ItemDiffCallback receives both snapshots and 0. With detectMoves set to false, a
        // reordered entry is dispatched as a removal and an insertion rather than a move.
        DiffUtil.calculateDiff(ItemDiffCallback(oldItems, newItems, 0), false).dispatchUpdatesTo(this)
    }

    /** A match row was tapped (ClickDispatcher kind 5): the primary handler opens the match. */
    @Suppress("UNCHECKED_CAST")
    fun onMatchClick(match: Match) {
        (primary as (Match) -> Unit)(match)
    }

    /** A group header was tapped (ClickDispatcher kind 4): the secondary handler folds the group. */
    @Suppress("UNCHECKED_CAST")
    fun onTextClick(key: String) {
        (secondary as (String) -> Unit)(key)
    }

    /**
     * Fills a group header: the title, an optional extra line, a live marker and colour, an
     * optional logo, and a collapse arrow that is shown and clickable only when the header has a
     * group key.
     */
    private fun bindHeaderRow(holder: ListHeaderHolder, header: ListHeader) {
        val b = holder.binding
        val title = b.title as TextView
        title.text = header.title
        val subtitle = b.subtitle as TextView
        subtitle.text = header.extra
        subtitle.visibility = if (header.extra.isNullOrBlank()) View.GONE else View.VISIBLE
        (b.liveDot as View).visibility = if (header.live) View.VISIBLE else View.GONE
        val root = b.root as LinearLayout
        // Live headers take one colour resource and all others another. bindMatchRow uses the same
        // pair for its status text.
        title.setTextColor(ContextCompat.getColor(root.context, if (header.live) 2131100496 else 2131100504))
        val logo = b.logo as ImageView
        val logoUrl = header.logo
        // The logo shows only for a non-live header whose URL is non-blank and not accepted by
        // MediaUtils.isPlaceholderUrl. For example, a live header hides the logo even when a real
        // URL is present.
        if (header.live || logoUrl.isBlank() || MediaUtils.isPlaceholderUrl(logoUrl)) {
            logo.visibility = View.GONE
        } else {
            logo.visibility = View.VISIBLE
            // The load callback is a SwitchTask built from code 16 and the holder.
            MediaUtils.loadImageWithCallback(logo, logoUrl, SwitchTask( 16, holder)::invoke )
        }
        val groupKey = header.group
        val arrow = b.arrow as ImageView
        // Without a group key the row is made non-clickable and its listener is cleared. A
        // recycled holder could otherwise keep the listener from a grouped header.
        if (groupKey.isBlank()) {
            arrow.visibility = View.GONE
            root.isClickable = false
            root.setOnClickListener(null)
        } else {
            arrow.visibility = View.VISIBLE
            // Collapsed headers turn the arrow 180 degrees, and expanded ones reset it to 0, so a
            // recycled row never keeps a stale rotation.
            arrow.rotation = if (header.collapsed) 180f else 0f
            root.isClickable = true
            // A tap dispatches code 4 with the group key to the holder's adapter.
            root.setOnClickListener( ClickDispatcher(holder.adapter,  4 , groupKey) )
        }
    }


    /**
     * Fills one row from a Match. Every visibility, colour and background is set on both branches,
     * so a recycled row never keeps state from the previous match.
     */
    private fun bindMatchRow(holder: MatchRowHolder, m: Match) {
        val b = holder.binding
        val ctx = b.root.context
        val background = b.background as LinearLayout
        background.setBackgroundResource(
            if (m.live) 2131230954 else 2131230953
        )
        // A blank team label is shown as an em dash rather than as empty text.
        val homeName = if (m.homeLabel.isBlank()) "—" else m.homeLabel
        val awayName = if (m.awayLabel.isBlank()) "—" else m.awayLabel
        b.homeName.text = homeName
        b.awayName.text = awayName
        ViewUtils.loadImage(b.homeLogo as ImageView, m.homeLogo)
        ViewUtils.loadImage(b.awayLogo, m.awayLogo)

        b.centerText.text = m.centerText
        // hasCenter alone decides whether centerText is visible; the text is assigned either way.
        b.centerText.visibility = if (m.hasCenter) View.VISIBLE else View.GONE
        b.centerText.setTextColor(ContextCompat.getColor(ctx,
            if (m.live) 2131100496 else 2131100505))

        // Status label falls back to a localized live / finished / upcoming text.
        val statusText = m.statusLabel.trim()
            .ifEmpty { if (m.live) LocalizedStrings.getString( R.string.match_status_live ) else
                       if (m.finished) LocalizedStrings.getString( R.string.match_status_finished ) else
                                                  LocalizedStrings.getString(R.string.match_status_upcoming) }
        b.status.text = statusText
        // The status is hidden for a match that has not started, even when a label exists. Its
        // background and text colour follow live.
        b.status.visibility = if (m.notStarted) View.GONE else View.VISIBLE
        b.status.setBackgroundResource(if (m.live) 2131230957 else 2131230956)
        b.status.setTextColor(ContextCompat.getColor(ctx, if (m.live) 2131100496 else 2131100504))

        // Channel.
        val channel = m.channel.trim()
        // The channel is trimmed first, so a whitespace-only value counts as no channel. The icon
        // is then hidden and a localized string resource replaces the name.
        val noChannel  = channel.isBlank()
        (b.channelIcon as ImageView).visibility = if (noChannel) View.GONE else  View.VISIBLE
        b.channelName.text= if (noChannel)  ctx.getString( 2131886882) else channel

        // A tap on the row background dispatches code 5 with the whole Match to the holder's
        // adapter.
        background.setOnClickListener(ClickDispatcher(holder.adapter,5, m))
    }

}
