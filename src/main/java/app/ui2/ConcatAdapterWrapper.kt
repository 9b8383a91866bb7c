/*
 * One adapter class that works in three ways, chosen by the `kind` its private constructor
 * receives. It can show the channel cards built from a CardOwner's rows, one fixed row holding a
 * given View, or the children of several adapters joined into one list, with their bookkeeping
 * kept in an AdapterRegistry stored in `source`. In the joined mode every lookup by global
 * position goes through reg.findSlot, which yields the child wrapper and a local position; each
 * method then clears the slot and hands it back through reg.pendingSlot. Child view types get
 * global numbers in getItemViewType and are mapped back in onCreateViewHolder, so a type must pass
 * through getItemViewType before a holder of it can be created. Bound holders are recorded in
 * reg.wrapperByView so that recycle and window callbacks reach the child that bound them.
 */
package app.ui2

import android.view.LayoutInflater
import com.garvenix.orgs.R
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.channelfilter.ChannelFilterViewHolder
import app.data.CharUtils
import app.jobs.DispatchClickListener
import app.net.request.AdapterRegistry
import app.recycler.AdapterWrapper
import app.search.StringUtils
import app.task3.CardBinding
import androidx.core.content.ContextCompat
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.lang.ref.WeakReference
import ads.client.CardOwner

class ConcatAdapterWrapper
    /**
     * kind never changes after construction, and every override branches on it; the meaning of
     * source follows from kind.
     */
    private constructor(val kind: Int, source: Any?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // Only the joined-adapters constructor reassigns source, from null to the new registry, before
    // any other member reads it.
    var source: Any? = source
        private set

    // The owner supplies the row count, the row data for binding and the owner given to each
    // CardViewHolder.
    constructor(owner: CardOwner) : this(ROOT_CARD, owner) {
    }

    // The view becomes the single item of this adapter, since getItemCount returns 1 for this
    // kind.
    constructor(view: View?) : this(RENDERER_EFFECT, view) {
    }

    // Both the array and each entry are dereferenced with !!, so a null array or a null element
    // throws NullPointerException part way through adding.
    constructor(adapters: Array<RecyclerView.Adapter<*>?>?) : this(CONCAT_CHANNELS, null) {
        // The registry gets this adapter as its owner; the loop later casts reg.owner back to
        // ConcatAdapterWrapper to send insertion notifications.
        val reg = AdapterRegistry(this)

        // Set before the loop so that registry() and the other methods can cast source while
        // children are being added.
        this.source = reg
        for (adapter in adapters!!) {
            // next_index is the current size, so each new wrapper is appended after those already
            // present, keeping array order.
            val next_index = reg.wrappers.size
            if (next_index < 0 || next_index > reg.wrappers.size) {
                throw IndexOutOfBoundsException(
                    "Index must be between 0 and " + reg.wrappers.size + ". Given:" + next_index
                )
            }
            // Unless the registry is in NO_STABLE_IDS mode, each child's hasStableIds result is
            // passed with the message to CharUtils.requireStableIds.
            if (reg.isolationMode != NO_STABLE_IDS) {
                CharUtils.requireStableIds(
                    adapter!!.hasStableIds(),
                    "All sub adapters must have stable ids when stable id mode is ISOLATED_STABLE_IDS or SHARED_STABLE_IDS"
                )
            } else {
                adapter!!.hasStableIds()
            }
            // The scan compares with ===, so only the very same instance counts as a duplicate;
            // two distinct adapters that are equal are both added.
            var overall_result_marker = -1
            run {
                var i = 0
                val n = reg.wrappers.size
                while (i < n) {
                    val w = reg.wrappers[i]
                    if (w.adapter === adapter) {
                        overall_result_marker = i
                        break
                    }
                    i++
                }
            }
            // an adapter that is already part of this one is not added twice
            if (overall_result_marker != -1) {
                continue
            }

            // Every wrapper shares the registry's global type table and lookup, which keeps global
            // view type numbers unique across children.
            val w = AdapterWrapper(
                adapter!!,
                reg,
                reg.globalTypes,
                reg.lookupHolder.lookup
            )
            reg.wrappers.add(next_index, w)
            // RecyclerViews already known to the registry receive onAttachedToRecyclerView for the
            // newcomer; references whose target has been collected are skipped.
            for (ref in reg.recyclerViews) {
                val recyclerView = ref.get()
                if (recyclerView != null) {
                    adapter.onAttachedToRecyclerView(
                        recyclerView
                    )
                }
            }
            // An empty child triggers no notification; otherwise its whole range is announced as
            // inserted, starting at the position the registry reports for it.
            if (w.itemCount > 0) {
                (reg.owner as ConcatAdapterWrapper).notifyItemRangeInserted(
                    reg.startPositionOf(w),
                    w.itemCount
                )
            }
            reg.totalItemCount()
        }
        // The stable id flag is set once, after all children are in, from the registry's mode.
        setHasStableIds(registry().isolationMode != NO_STABLE_IDS)
    }

    // Throws ClassCastException unless kind is CONCAT_CHANNELS, because only that constructor
    // stores a registry.
    private fun registry(): AdapterRegistry  {
        return source as AdapterRegistry
    }

    // In the joined mode, the global position is turned into a local one by subtracting the
    // child's start position and is then checked against the child's size before delegating. For
    // example, with a start of 5, a localPosition of 7 gives pos 2; a child with 2 items then
    // fails the check and throws. A holder with no recorded wrapper yields NO_POSITION.
    override fun findRelativeAdapterPositionIn(
        adapter: RecyclerView.Adapter<out RecyclerView.ViewHolder>,
        viewHolder: RecyclerView.ViewHolder,
        localPosition: Int
    ): Int {
        return when(kind) {
            CONCAT_CHANNELS -> {
                val reg = registry()
                val w = reg.wrapperByView[viewHolder] as AdapterWrapper?
                if (w == null) {
                    RecyclerView.NO_POSITION
                } else {
                    val pos =
                        localPosition - reg.startPositionOf(w
                        )
                    val localAdapter = w.adapter
                    val count: Int = localAdapter.itemCount
                    if (pos < 0 || pos >= count) {
                        throw IllegalStateException(
                            "Detected inconsistent adapter updates. The local position of the view holder maps to "
                                    + pos + " which is out of bounds for the adapter with size " + count
                                    + "." +
                                    "Make sure to immediately call notify methods in your adapter when you change the backing data" +
                                    "viewHolder:" + viewHolder + "adapter:" + adapter
                        )
                    }
                    localAdapter.findRelativeAdapterPositionIn(adapter, viewHolder, pos)
                }
            }
            else -> super.findRelativeAdapterPositionIn(adapter, viewHolder, localPosition)
        }
    }

    // The card kind counts rows, the single-view kind always has one item, and the joined kind
    // adds up its children: counts of 3, 0 and 4 give 7.
    override fun getItemCount(): Int {
        return when(kind) {
            ROOT_CARD -> {
                (source as CardOwner).rows.size
            }
            RENDERER_EFFECT -> {
                1
            }
            else -> {
                registry().wrappers.fold(0) { acc, adapterWrapper -> acc + adapterWrapper.itemCount }
            }
        }

    }

    // The child's getItemId is still invoked with the local position even though its value is
    // discarded.
    override fun getItemId(position: Int): Long {
        return when(kind) {
            CONCAT_CHANNELS -> {

                val reg = registry()
                val slot = reg.findSlot(position)
                val w = slot.wrapper as AdapterWrapper
                w.adapter.getItemId(slot.position)
                // Same release pattern as in the other position lookups: the slot is emptied and
                // parked in pendingSlot for the next findSlot.
                slot.inUse = false
                slot.wrapper = null
                slot.position = -1
                reg.pendingSlot = slot
                // ids of the sub adapters are not passed on
                RecyclerView.NO_ID

            }
            else -> super.getItemId(position)
        }

    }

    // Child view types are translated into global numbers so that two children using the same raw
    // type do not collide in the RecyclerView's pool.
    override fun getItemViewType(position: Int): Int {
        return when(kind) {
            CONCAT_CHANNELS -> {
                val reg = registry()

                val slot = reg.findSlot(position)
                val w = slot.wrapper as AdapterWrapper
                val rawType = w.adapter.getItemViewType(slot.position)
                val container = w.container
                // A negative index means this raw type has not yet been seen for the wrapper,
                // which takes the allocation branch.
                val globalIndex = container.localToGlobal.indexOfKey(rawType)
                var type = 0
                type = if (globalIndex > -1) {
                    // existing global type
                    container.localToGlobal.valueAt(globalIndex)
                } else {
                    val registry = container.registry
                    // New global numbers come from a counter: with nextType at 5, an unseen raw
                    // type 0 becomes global 5 and the counter moves to 6. Both directions are
                    // recorded so onCreateViewHolder can map 5 back to 0.
                    val typeValue = registry.nextType
                    registry.nextType = typeValue + 1
                    val globalType = typeValue
                    registry.wrappersByType.put(
                        globalType,
                        container.wrapper
                    )
                    container.localToGlobal.put(rawType, globalType)
                    container.globalToLocal.put(globalType, rawType)
                    globalType
                }
                slot.inUse = false
                slot.wrapper = null
                slot.position = -1
                reg.pendingSlot = slot
                type

            }
            else ->  super.getItemViewType(position)
        }

    }

    // RecyclerViews are held through weak references, so the registry does not keep a detached
    // view alive.
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        when(kind) {
            CONCAT_CHANNELS -> {
                val reg = registry()

                val recyclerViewRefs = reg.recyclerViews
                for (ref in recyclerViewRefs) {
                    // A repeated attach to the same RecyclerView returns early, so the children
                    // are not notified twice.
                    if (ref.get() === recyclerView) {
                        // already in the list
                        return
                    }
                }
                recyclerViewRefs.add(WeakReference<RecyclerView?>(recyclerView))
                for (w in reg.wrappers) {
                    w.adapter.onAttachedToRecyclerView(recyclerView)
                }

            }
            else -> {}
        }
    }

    // source is read once here and cast per kind in each branch.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val reg = source
        when(kind) {
            ROOT_CARD -> {
                // The holder must be the CardViewHolder created by onCreateViewHolder for this
                // kind; any other holder type throws ClassCastException.
                val h = holder as CardViewHolder
                val row = (reg as CardOwner).rows[position]
                var b = h.binding
                b.title.setText(row.title)
                b.primaryLabel.setVisibility(if (row.primary) View.VISIBLE else View.GONE)
                // The card stroke uses the accent color when at least one choice of the row is
                // selected, and the primary color otherwise.
                val hasSelection = row.choices.any { it.selected }
                val stroke = ContextCompat.getColor(
                    h.owner.activity,
                    if (hasSelection) R.color.appAccentColor else R.color.appPrimaryColor
                )
                b.card.setStrokeColor(stroke)
                val chipGroup = b.chipGroup
                // Old chips are cleared first because a recycled holder still carries the chips of
                // the row it showed before.
                chipGroup.removeAllViews()
                var idx = 0
                for (choice in row.choices) {
                    val chip = Chip(h.owner.activity)
                    chip.id = R.id.action_channel_selector
                    val label = choice.quality
                    // A blank quality falls back to a numbered label: with idx 2, the third chip
                    // reads select_channel_label formatted with 3.
                    chip.text = if (StringUtils.isBlank(label)) h.owner.activity.getString(R.string.select_channel_label, idx + 1) else label
                    chip.isCheckable = false
                    chip.isClickable = true
                    chip.isEnsureMinTouchTargetSize = true
                    chip.chipBackgroundColor = ColorStateList.valueOf(
                        ContextCompat.getColor(
                            h.owner.activity,
                            if (choice.selected) R.color.appAccentColor else R.color.appAccentSoftColor
                        )
                    )
                    chip.setTextColor(
                        ContextCompat.getColor(
                            h.owner.activity,
                            if (choice.selected) R.color.appTextOnAccentColor else R.color.appTextColor
                        )
                    )
                    // The description joins the row title and the chip label, so each chip is
                    // distinguishable for accessibility.
                    chip.contentDescription = row.title + " · " + chip.text
                    // Each chip gets its own listener built from the owner, a fixed code and the
                    // choice it stands for.
                    chip.setOnClickListener(
                        DispatchClickListener(
                            h.owner,
                            14,
                            choice
                        )
                    )
                    chipGroup.addView(chip)
                    idx++
                }

            }
            // Nothing is bound here, because the view was supplied at construction and keeps its
            // own content.
            RENDERER_EFFECT -> {
            }
            else -> {
                val r = reg as AdapterRegistry
                val slot = r.findSlot(position)
                // The wrapper is recorded before binding, so the window and recycle callbacks can
                // later find the child that owns this holder.
                r.wrapperByView[holder] = slot.wrapper as AdapterWrapper
                val w = slot.wrapper as AdapterWrapper
                w.adapter.bindViewHolder(holder, slot.position)
                slot.inUse = false
                slot.wrapper = null
                slot.position = -1
                r.pendingSlot = slot

            }
        }

    }

    private fun bindEmptyHolder(holder: RecyclerView.ViewHolder?, position: Int) {
    }

    // All three kinds must return a holder that matches what onBindViewHolder later casts it to.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(kind) {
            ROOT_CARD -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_anime_card, parent, false)
                // missingId is advanced before each lookup, so the thrown message names the first
                // of the three required ids that was not found.
                var missingId = R.id.channel_row_primary
                val primaryLabel = view.findViewById<View>(R.id.channel_row_primary) as TextView?
                if (primaryLabel != null) {
                    missingId = R.id.channel_row_chips
                    val chipGroup = view.findViewById<View>(R.id.channel_row_chips) as ChipGroup?
                    if (chipGroup != null) {
                        missingId = R.id.channel_row_title
                        val title = view.findViewById<View>(R.id.channel_row_title) as TextView?
                        if (title != null) {
                            // The inflated root is cast to MaterialCardView and bundled with the
                            // three found views into the binding the holder carries.
                            val binding = CardBinding(view as MaterialCardView, primaryLabel, chipGroup, title)
                            return CardViewHolder(this.source as CardOwner, binding)
                        }
                    }
                }
                throw NullPointerException(
                    "Missing required view with ID: " + view.resources.getResourceName(missingId)
                )
            }
            RENDERER_EFFECT -> {
                // The single view is given full-width, wrap-content layout params each time a
                // holder is created, and it is reused as the holder's itemView.
                val lp: RecyclerView.LayoutParams =
                    RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )

                (source as View).setLayoutParams(lp)
                ChannelFilterViewHolder(this.source as View)
            }
            else -> {
                // This reverses getItemViewType: a global type that was never handed out there has
                // no wrapper and throws.
                val wrapper = registry().globalTypes.wrappersByType[viewType]
                    ?: throw IllegalArgumentException(
                        "Cannot find the wrapper for global view type $viewType"
                    )

                val container = wrapper.container
                // A negative index means the wrapper does not own this global type; otherwise the
                // raw type is restored, for example global 5 back to raw 0.
                val localIndex = container.globalToLocal.indexOfKey(viewType)
                if (localIndex < 0) {
                    throw IllegalStateException(
                        ("requested global type $viewType does not belong to the adapter:" +
                                container.wrapper.adapter)
                    )
                }
                val localType = container.globalToLocal.valueAt(localIndex)


                wrapper.adapter.onCreateViewHolder(parent, localType)

            }
        }
    }

    // The list is walked from the end so that removeAt does not shift entries not yet visited.
    // Cleared references are dropped along the way, and the walk stops at the matching view.
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        when(kind) {
            CONCAT_CHANNELS -> {
                val reg = registry()
                val recyclerViewRefs = reg.recyclerViews
                var i = recyclerViewRefs.size - 1
                while (i >= 0) {
                    val ref = recyclerViewRefs[i]
                    if (ref.get() == null) {
                        recyclerViewRefs.removeAt(i)
                    } else if (ref.get() === recyclerView) {
                        recyclerViewRefs.removeAt(i)
                        break
                    }
                    i--
                }
                // Every child is told of the detach, whether or not the RecyclerView was found in
                // the list.
                for (w in reg.wrappers) {
                    w.adapter.onDetachedFromRecyclerView(recyclerView)
                }

            }
            else -> {}
        }
    }

    override fun onFailedToRecycleView(holder: RecyclerView.ViewHolder): Boolean {
        return when(kind) {
            CONCAT_CHANNELS -> {
                val reg = registry()
                // A holder that this adapter did not bind has no recorded wrapper and causes an
                // IllegalStateException.
                val w = reg.wrapperByView[holder] as AdapterWrapper?
                    ?: throw IllegalStateException(
                        "Cannot find wrapper for " + holder + ", seems like it is not bound by this adapter: " + reg
                    )
                val result = w.adapter.onFailedToRecycleView(holder)
                // The mapping is removed only after the child has answered, and the child's result
                // is returned unchanged.
                reg.wrapperByView.remove(holder)
                result

            }
            else -> super.onFailedToRecycleView(holder)
        }

    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        when(kind) {
            CONCAT_CHANNELS -> {
                val reg = registry()
                // Window attach and detach events are forwarded only in the joined mode, to the
                // child that the registry's wrapperFor resolves.
                reg.wrapperFor(holder).adapter.onViewAttachedToWindow(holder)


            }
            else -> {}
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        when(kind) {
            CONCAT_CHANNELS ->  {
                val reg = registry()
                reg.wrapperFor(holder).adapter.onViewDetachedFromWindow(holder)

            }
            else -> {}
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        when(kind) {
            CONCAT_CHANNELS -> {
                val reg = registry()
                val w = reg.wrapperByView[holder] as AdapterWrapper?
                check(!(w == null)) { "Cannot find wrapper for " + holder + ", seems like it is not bound by this adapter: " + reg }
                w.adapter.onViewRecycled(holder)
                // Removing the entry lets the same holder be bound later by a different child
                // without a stale wrapper.
                reg.wrapperByView.remove(holder)

            }
            else -> {}
        }
    }

    private companion object {
        /**
         * The three kinds used by every when branch in this class.
         */
        const val ROOT_CARD = 0
        const val RENDERER_EFFECT = 1
        const val CONCAT_CHANNELS = 2

        // registry mode in which sub adapters need no stable ids
        const val NO_STABLE_IDS = 1
    }
}
