/*
 * Routes one View click to one of nineteen handlers chosen by kind, casting target and payload to
 * the types that kind expects. One instance is built per bound view, with the receiver in target
 * and the clicked item or helper in payload. A wrong pairing only fails with ClassCastException
 * when the view is clicked. Most kinds forward straight to an adapter or callback method. Kind 6
 * resets a match list for a new provider, kind 17 builds a quality chooser, and kind 18 opens the
 * update screen from a dialog.
 * Removed: the else arm (no file builds a kind above 18; it called a library's obfuscated s5.i_2).
 */
package app.home

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.View
import app.account.MultiTypeAdapter
import app.artwork.ViewUtils
import app.detail.DetailActionTask
import app.diagnostics.CallbackDispatcher
import app.download2.ChoiceClickListener
import app.home.adapter.SearchCallback
import app.home.adapter.Suggestion
import app.library.SessionStore
import app.library.UpdateGate
import app.library.ui.ProgressAdapter
import app.matches.actions.MatchListFragment
import app.playback.ItemViewHolder
import app.playback.TrackViewHolder
import app.ui.SourceAdapter
import app.ui2.UiUtils
import com.garvenix.orgs.R
import com.garvenix.orgs.data.Library.Progress
import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.data.model.Comment
import com.garvenix.orgs.data.model.Company
import com.garvenix.orgs.data.model.Match
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.ui.search.SearchActivity
import com.garvenix.orgs.ui.update.InternalUpdateActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import androidx.appcompat.app.AppCompatActivity
import radio.RadioChannelHolder

/**
 * kind decides how target and payload are cast.
 */
class ClickDispatcher(
    val target: Any,
    val kind: Int,
    val payload: Any,
) : View.OnClickListener {

    /**
     * Builds the update-dialog case: kind 18 with the context as target and the dialog as payload.
     */
    constructor(
        context: Context,
        dialog: Dialog,
    ) : this(context, 18, dialog)

    override fun onClick(view: View) {
        when (kind) {
            0 -> (target as HomeAdapter).onCompany(payload as Company)
            1 -> (target as HomeAdapter).onMatch(payload as Match)
            2 -> (target as HomeAdapter).onPoster(payload as Poster)
            3 -> {
                val adapter = target as ProgressAdapter
                val progress = payload as Progress
                // In selection mode a plain tap goes to the long-click handler, so it toggles
                // selection instead of opening the item.
                if (adapter.selectionMode) adapter.onItemLongClick(progress) else adapter.onItemClick(progress)
            }
            4 -> (target as HomeSectionAdapter).onTextClick(payload as String)
            5 -> (target as HomeSectionAdapter).onMatchClick(payload as Match)
            6 -> {
                val fragment = target as MatchListFragment
                val slug = payload as String
                // Clicking the provider that is already selected does nothing. Otherwise every
                // provider-specific field is reset before the day is reloaded, so no leagues or
                // matches from the previous provider remain.
                if (slug != fragment.matchProvider) {
                    fragment.matchProvider = slug
                    fragment.leagueFilter = ""
                    fragment.leagues = emptyList()
                    fragment.matches.clear()
                    fragment.allMatches = emptyList()
                    fragment.hasMorePages = false
                    val adapter = fragment.matchAdapter
                    val old = adapter.items as ArrayList<Any?>
                    // The source list is cleared in place, so a copy is taken first. The diff then
                    // compares the old contents with the now empty list.
                    val oldCopy = old.toList()
                    old.clear()
                    old.addAll(emptyList())
                    UiUtils.submitServerDiff(adapter, oldCopy, old.toList())
                    fragment.updateLeagueFilter()
                    fragment.updateDaySelection()
                    // Reloading starts from currentDay, which is kept across the provider switch.
                    fragment.selectDay(fragment.matchDay)
                }
            }
            7 -> {
                val holder = target as ItemViewHolder
                val position = holder.bindingAdapterPosition
                // A position of -1 (the row no longer in the adapter) is ignored, so the click is dropped.
                if (position != -1) ((payload as SourceAdapter).textsOrCallback as (Int) -> Unit)(position)
            }
            8 -> {
                val adapter = target as MultiTypeAdapter
                val holder = payload as TrackViewHolder
                (adapter.listener as (Any?) -> Any?)(holder.bindingAdapterPosition)
            }
            9 -> {
                val holder = target as RadioChannelHolder
                val position = holder.bindingAdapterPosition
                if (position != -1) {
                    // The position indexes the adapter's item list, and the listener must be a
                    // CallbackDispatcher or the cast fails.
                    val adapter = payload as MultiTypeAdapter
                    (adapter.listener as CallbackDispatcher).invoke((adapter.items as List<*>)[position])
                }
            }
            10 -> {
                val adapter = target as MultiTypeAdapter
                (adapter.listener as (Any?) -> Any?)(payload as Comment)
            }
            11 -> (target as SearchCallback).invoke(payload as Channel)
            12 -> (target as SearchCallback).invoke(payload as String)
            13 -> (target as SearchCallback).invoke(payload as String)
            14 -> {
                val activity = target as SearchActivity
                val query = payload as String
                activity.binding.searchInput.setText(query)
                // The cursor is placed after the last character, so the input shows the query that
                // is being searched.
                activity.binding.searchInput.setSelection(query.length)
                activity.search(query, false)
            }
            15 -> (target as app.home.adapter.HomeSectionAdapter).onTermClick(payload as String)
            16 -> (target as app.home.adapter.HomeSectionAdapter).onSuggestionClick((payload as Suggestion).term)
            17 -> {
                val context = target as AppCompatActivity
                val qualities = arrayOf("auto", "high", "medium", "low")
                val labels = arrayOfNulls<String>(4)
                labels[0] = context.getString(R.string.pref_auto_quality)
                labels[1] = context.getString(R.string.high)
                labels[2] = context.getString(R.string.medium)
                labels[3] = context.getString(R.string.low)

                val current = SessionStore.sp.getString("play_quality", "auto") ?: "auto"
                // An unknown stored value falls back to index 0. For example, a stored "fast"
                // gives indexOf -1 and so checks "auto".
                val checkedItem = qualities.indexOf(current).takeIf { it >= 0 } ?: 0
                val builder = MaterialAlertDialogBuilder(context)
                builder.setTitle(R.string.video_quality)
                // The same qualities and labels arrays go to ChoiceClickListener, so list
                // positions line up with the stored preference values.
                builder.setSingleChoiceItems(labels, checkedItem, ChoiceClickListener(qualities, payload, labels, 2))
                builder.setNegativeButton(R.string.cancel, null).show()
            }
            18 -> {
                val context = target as Context
                // runCatching turns a failed startActivity into the toast below instead of a
                // crash.
                runCatching {
                    val intent = Intent(context, InternalUpdateActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    // Starting from a non-activity context needs a new task.
                    if (context !is Activity) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                }.onSuccess {
                    // The dialog is dismissed only when UpdateGate.updateRequired is false, so a
                    // required update leaves it open.
                    if (!UpdateGate.updateRequired) {
                        (payload as Dialog).dismiss()
                    }
                }.onFailure {
                    ViewUtils.showToast(context, context.getString(R.string.click_dispatcher_toast))
                }
            }
        }
    }
}
