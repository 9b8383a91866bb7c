/*
 * A single TextWatcher shared by several screens: kind selects the branch and target is cast to
 * the matching owner, so pairing a kind with the wrong target throws ClassCastException. Only
 * afterTextChanged does any work. Kind 0 checks a profile username with a debounced availability
 * request, 1 updates a filter panel's query, 2 filters a dialog's choices by prefix and diffs its
 * adapter, 3 refreshes mention suggestions, 4 updates a comment's send state, and any other kind
 * drives a search screen's suggestions.
 */
package app.account

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import app.artwork.ViewUtils
import app.comments2.updateSendState
import ads.client.DispatchTask
import app.databinding.CommentInputBinding
import app.library.SessionStore
import app.mention.MentionSuggestions
import app.ui2.ItemDiffCallback
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.account.ProfileActivity
import com.garvenix.orgs.ui.search.SearchActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ui.filter.FilterDialog
import ui.filter.FilterPanel

class ProfileTextWatcher(
    val kind: Int,
    val target: Any,
) : TextWatcher {
    /**
     * Neither this callback nor onTextChanged has work for any kind.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        when (kind) {
            else -> Unit
        }
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        when (kind) {
            else -> Unit
        }
    }

    override fun afterTextChanged(editable: Editable?) {
        when (kind) {
            0 -> run {
                val activity = target as ProfileActivity
                // While isRefreshing is set, an edit starts no check and leaves the earlier
                // request and username state untouched.
                if (activity.isRefreshing) {
                    return@run
                }
                // Any earlier debounced check is cancelled before state is reset, so a check still
                // waiting on its delay never reaches the network.
                activity.pendingRequest?.cancel()
                val inputValue = editable?.toString().orEmpty().trim()
                // A leading @ is dropped, so "@Name_1" is checked as "Name_1".
                val stripAt = inputValue.removePrefix("@")
                val normalizedValue = stripAt
                activity.usernameState = null
                activity.lastUsername = normalizedValue
                if (normalizedValue.isEmpty()) {
                    ProfileActivity.hideMessage(activity)
                    return@run
                }
                // Typing the stored username again, in any letter case, hides the message without
                // a server call.
                if (normalizedValue.equals(SessionStore.sp.getString("user_username", "").orEmpty(), ignoreCase = true)) {
                    ProfileActivity.hideMessage(activity)
                    return@run
                }
                // Only 3 to 30 ASCII letters, digits and underscores pass, so "ab" or "a-b" shows
                // the format error locally.
                val valid = Regex("^[A-Za-z0-9_]{3,30}$").matches(normalizedValue)
                if (!valid) {
                    ProfileActivity.showMessage(activity, activity.getString(R.string.profile_username_format), R.color.status_error)
                    return@run
                }
                ProfileActivity.showMessage(activity, activity.getString(R.string.profile_username_checking), R.color.info_blue)
                // Debounce, then check availability; stale results for an older input are ignored.
                activity.pendingRequest = activity.lifecycleScope.launch {
                    delay(400L)
                    val result = RemoteRepository.checkUsernameAvailability(normalizedValue)
                    if (activity.lastUsername != normalizedValue) {
                        return@launch
                    }
                    // A null result hides the message and leaves usernameState null.
                    if (result == null) {
                        ProfileActivity.hideMessage(activity)
                        return@launch
                    }
                    activity.usernameState = result
                    // Branch order matters: an invalid format is reported first, then
                    // availability, then the reserved reason, and any other unavailable result
                    // reads as taken.
                    when {
                        !result.valid -> {
                            ProfileActivity.showMessage(activity, activity.getString(R.string.profile_username_format), R.color.status_error)
                        }
                        result.available -> {
                            ProfileActivity.showMessage(activity, activity.getString(R.string.profile_username_available), R.color.status_success)
                        }
                        result.reason == "reserved" -> {
                            ProfileActivity.showMessage(activity, activity.getString(R.string.profile_username_reserved), R.color.status_error)
                        }
                        else -> {
                            ProfileActivity.showMessage(activity, activity.getString(R.string.profile_username_taken), R.color.status_error)
                        }
                    }
                }
            }
            1 -> {
                val filterPanel = target as FilterPanel
                // filters is replaced by a copy holding the untrimmed text, then the clear button,
                // badge and chips are refreshed from it.
                filterPanel.filters = filterPanel.filters.copy(query = editable?.toString().orEmpty())
                filterPanel.binding.clearButton.visibility = if (filterPanel.filters.query.isEmpty()) {
                    View.INVISIBLE
                } else {
                    View.VISIBLE
                }
                filterPanel.updateFilterBadge()
                filterPanel.rebuildChips()
            }
            2 -> {
                val query = editable?.toString().orEmpty().trim()
                val dialog = target as FilterDialog
                // The old list is copied before currentChoices is replaced so DiffUtil can compare
                // old and new; an empty query restores every choice.
                val oldChoices = dialog.currentChoices.toList()
                val filteredChoices = if (query.length == 0) {
                    dialog.choices
                } else {
                    dialog.choices.filter { it.label.startsWith(query, ignoreCase = true) }
                }
                dialog.currentChoices = filteredChoices
                (dialog.binding.emptyText as TextView).visibility = if (filteredChoices.isEmpty()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                // With detectMoves false, reordered items are dispatched as removals and
                // insertions.
                DiffUtil.calculateDiff(ItemDiffCallback(oldChoices, dialog.currentChoices.toList(), 0), false).dispatchUpdatesTo(dialog.adapter)
            }
            3 -> {
                val mentionSuggestions = target as MentionSuggestions
                mentionSuggestions.refreshSuggestions()
                val commentBinding = mentionSuggestions.binding
                // DispatchTask is posted to the root view, so it runs after the current text
                // change has been handled.
                commentBinding.root.post(DispatchTask(25, mentionSuggestions))
            }
            4 -> {
                val commentBinding = target as CommentInputBinding
                updateSendState(commentBinding)
            }
            else -> {
                val query = editable?.toString().orEmpty().trim()
                val activity = target as SearchActivity
                ViewUtils.setVisible(activity.binding.btnClear, query.length > 0)
                val trimmedQuery = query.trim()
                activity.currentQuery = trimmedQuery
                // Both the running suggestion job and any pending search are cancelled on every
                // edit before a new one may start.
                activity.searchJob?.cancel()
                activity.cancelPendingSearch()
                if (activity.validateQuery(trimmedQuery)) {
                    // Valid queries shorter than two characters show suggestions without a
                    // request; from two characters on, searchSuggestions runs in the lifecycle
                    // scope.
                    if (trimmedQuery.length < 2) {
                        activity.skipNextEmptyState = false
                        activity.showSuggestions(true)
                    } else {
                        activity.searchJob = activity.lifecycleScope.launch {
                            activity.searchSuggestions(trimmedQuery)
                        }
                    }
                }
            }
        }
    }
}
