/*
 * Watches the comment editor for an @ or # trigger just before the cursor and shows a suggestion
 * panel while one is active. For queries of two or more characters it runs a lookup in a
 * coroutine. A shared counter lets stale results be dropped when the trigger changes or the panel
 * hides. Layout listeners resize the editor and the suggestion scroll area so both fit inside the
 * root. Reference chips append "#title " and remember the tag, so typing past it does not reopen
 * suggestions.
 */
package app.mention

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.artwork.ViewUtils
import app.base.ActivityBase
import app.comments.CommentClickHandler
import kotlinx.coroutines.CoroutineScope
import app.comments2.CommunityListLoader
import app.comments2.Trigger
import app.databinding.CommentInputBinding
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.CommunityReference
import java.util.ArrayList
import java.util.HashSet
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MentionSuggestions(
    val activity: ActivityBase,
    val binding: CommentInputBinding,
    private val scope: CoroutineScope,
) {
    /**
     * Holds the last trigger found; refreshSuggestions compares against it so edits that leave the
     * trigger equal do nothing.
     */
    private var activeTrigger: Trigger? = null
    private var queryJob: Job? = null
    /**
     * Bumped on every new trigger and on hide. A coroutine compares its captured copy before
     * touching views.
     */
    private var queryToken = 0
    val referenceViews = ArrayList<CommunityReference>()
    val dismissedTokens = HashSet<String>()

    // The names CommentClickHandler (kind 3, a picked suggestion) uses for this panel's state.
    fun currentQuery(): Trigger? = activeTrigger
    var pendingQuery: Trigger?
        get() = activeTrigger
        set(value) {
            activeTrigger = value
        }
    var generation: Int
        get() = queryToken
        set(value) {
            queryToken = value
        }
    val searchJob: Job? get() = queryJob
    val selectedWorks: ArrayList<CommunityReference> get() = referenceViews
    val insertedMentions: HashSet<String> get() = dismissedTokens

    fun updateSelection() = populateReferences()

    fun hidePopup() = hideSuggestions()

    /**
     * The editor's maxLines is clamped to 1..5, so an unlimited maxLines grows the editor to at
     * most five lines.
     */
    private val elasticVisibleLines: Int = binding.input.maxLines.coerceIn(1, 5)

    companion object {

        @JvmStatic
        fun measureViewHeight(target: View): Int {
            if (target.visibility == View.GONE) return 0
            val layoutParams = target.layoutParams as? ViewGroup.MarginLayoutParams
            return target.measuredHeight + (layoutParams?.topMargin ?: 0) +
                (layoutParams?.bottomMargin ?: 0)
        }
    }

    init {
        binding.mentionButton.setOnClickListener { insertTrigger('@') }
        binding.hashtagButton.setOnClickListener { insertTrigger('#') }
        binding.input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                refreshSuggestions()
            }
        })
        binding.input.isVerticalScrollBarEnabled = true
        // updateListHeight only writes layout params when a value changes. This keeps the relayout
        // it triggers from firing these listeners in an endless loop.
        binding.root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateListHeight()
        }
        binding.composerContent.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateListHeight()
        }
    }

    /**
     * Splits the root's height between the editor and the suggestion list. Everything else is
     * subtracted as reserved height. The editor may take up to the remaining space minus one
     * suggestion row, capped at elasticVisibleLines lines, and the list gets what is left.
     * Example: root 1000, reserved 400, so 600 is available. With a first row of 60, line height
     * 40 and padding 16, the editor max is min(540, 216) = 216. A 100px editor then leaves
     * min(list height, 500) for the list.
     */
    fun updateListHeight() {
        val root = binding.root
        if (root.width <= 0 || root.height <= 0) return
        // Before the scroll view has been laid out its width is 0, so the list's inner width is
        // used instead.
        val listWidth = binding.suggestionsScroll.width.takeIf { it > 0 }
            ?: (root.width - binding.suggestions.paddingLeft - binding.suggestions.paddingRight)
        val listVisible = binding.suggestions.visibility == View.VISIBLE &&
            binding.suggestionsScroll.visibility == View.VISIBLE &&
            binding.suggestionsList.childCount > 0
        var listHeight = 0
        var firstRowHeight = 0
        if (listVisible && listWidth > 0) {
            // The list height is capped at the first three rows.
            for (index in 0 until minOf(binding.suggestionsList.childCount, 3)) {
                val row = binding.suggestionsList.getChildAt(index)
                // Rows are measured at the list's exact width with unbounded height, so wrapped
                // rows report their full height.
                row.measure(
                    View.MeasureSpec.makeMeasureSpec(listWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                )
                val rowHeight = measureViewHeight(row)
                if (index == 0) firstRowHeight = rowHeight
                listHeight += rowHeight
            }
        }

        val inputContainer = binding.input.parent as ViewGroup
        var reservedHeight = root.paddingTop + root.paddingBottom
        // Fixed-size siblings (weight 0) are reserved. composerContent itself is the area being
        // divided.
        for (index in 0 until root.childCount) {
            val child = root.getChildAt(index)
            val weight = (child.layoutParams as? LinearLayout.LayoutParams)?.weight ?: 0f
            if (child !== binding.composerContent && weight == 0f) {
                reservedHeight += measureViewHeight(child)
            }
        }
        reservedHeight += binding.composerContent.paddingTop + binding.composerContent.paddingBottom
        // Inside the composer, only the suggestion panel and the editor's container are left out
        // of the reserved height; they are sized here.
        for (index in 0 until binding.composerContent.childCount) {
            val child = binding.composerContent.getChildAt(index)
            if (child !== binding.suggestions && child !== inputContainer) {
                reservedHeight += measureViewHeight(child)
            }
        }
        if (binding.suggestions.visibility == View.VISIBLE) {
            reservedHeight += binding.suggestions.paddingTop + binding.suggestions.paddingBottom +
                measureViewHeight(binding.suggestionStatus)
        }
        val containerParams = inputContainer.layoutParams as? ViewGroup.MarginLayoutParams
        reservedHeight += inputContainer.paddingTop + inputContainer.paddingBottom +
            (containerParams?.topMargin ?: 0) + (containerParams?.bottomMargin ?: 0)

        val input = binding.input
        val minHeight = maxOf(
            input.minimumHeight,
            input.lineHeight + input.compoundPaddingTop + input.compoundPaddingBottom,
        )
        val availableHeight = (root.height - reservedHeight).coerceAtLeast(0)
        val maxHeight = minOf(
            availableHeight - firstRowHeight,
            input.lineHeight * elasticVisibleLines + input.compoundPaddingTop + input.compoundPaddingBottom,
        ).coerceAtLeast(minHeight)
        if (input.maxHeight != maxHeight) {
            input.maxHeight = maxHeight
        }

        if (listVisible) {
            // The editor's current height is clamped to its allowed range before its share is
            // subtracted from the list's space.
            val inputHeight = minOf(input.measuredHeight.coerceAtLeast(minHeight), maxHeight)
            val updatedHeight = minOf(listHeight, (availableHeight - inputHeight).coerceAtLeast(0))
            val scroll = binding.suggestionsScroll
            if (scroll.layoutParams.height != updatedHeight) {
                val params = scroll.layoutParams
                params.height = updatedHeight
                scroll.layoutParams = params
            }
        }
    }

    /**
     * Bumping the token drops any lookup still in flight. Height is recomputed in a post so it
     * runs after the visibility change has been laid out.
     */
    fun hideSuggestions() {
        queryToken++
        queryJob?.cancel()
        binding.suggestions.visibility = View.GONE
        binding.composerActions.visibility = View.VISIBLE
        binding.composerContent.post {
            updateListHeight()
        }
    }

    fun refreshSuggestions() {
        val trigger = findMentionQuery()
        if (trigger == activeTrigger) return
        activeTrigger = trigger
        queryJob?.cancel()
        // The token is captured before the coroutine starts. Any later refresh or hide makes the
        // check at 285 fail and leaves the views untouched.
        val token = ++queryToken
        if (trigger == null) {
            hideSuggestions()
            return
        }
        binding.suggestions.visibility = View.VISIBLE
        binding.suggestionStatus.visibility = View.VISIBLE
        binding.composerActions.visibility = View.GONE
        binding.suggestionsProgress.visibility = View.GONE
        binding.suggestionsList.removeAllViews()
        val title = if (trigger.kind == "users") R.string.user_mentions else R.string.community_references
        binding.suggestionStatus.text = activity.getString(title)
        binding.suggestionStatus.setOnClickListener(null)
        binding.suggestionsScroll.visibility = View.GONE
        // For a blank or one-character query the panel shows only its title, with no lookup.
        if (trigger.query.trim().length < 2) return

        queryJob = scope.launch {
            binding.suggestionsProgress.visibility = View.VISIBLE
            val result = CommunityListLoader.list(activity, trigger.kind, trigger.query)
            if (token != queryToken) return@launch
            binding.suggestionsProgress.visibility = View.GONE
            // One row a result: "@username" for people, the title for works; a tap inserts it.
            result.forEach { reference ->
                binding.suggestionsList.addView(TextView(activity).apply {
                    text = if (trigger.kind == "users") "@" + reference.username else reference.title
                    minimumHeight = ViewUtils.dpToPx(activity, 48f)
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(ViewUtils.dpToPx(activity, 12f), 0, ViewUtils.dpToPx(activity, 12f), 0)
                    setOnClickListener(CommentClickHandler(this@MentionSuggestions, trigger, reference, 3))
                })
            }
            binding.suggestionsScroll.visibility = if (result.isEmpty()) View.GONE else View.VISIBLE
            updateListHeight()
        }
    }

    /**
     * A space is inserted first when the character before the cursor is not whitespace. Without it
     * the trigger regex would not match, so "hi" becomes "hi @". A missing selection inserts at
     * position 0.
     */
    fun insertTrigger(char: Char) {
        val editor = binding.input
        val start = editor.selectionStart.coerceAtLeast(0)
        val before = editor.text.toString().take(start)
        val prefix = if (before.isNotEmpty() && !before.last().isWhitespace()) " " else ""
        editor.text?.insert(start, "$prefix$char")
        editor.requestFocus()
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT)
        refreshSuggestions()
    }

    /**
     * Rebuilds every chip from referenceViews and records each inserted tag in dismissedTokens.
     * Its trailing space then makes findMentionQuery ignore it.
     */
    fun populateReferences() {
        binding.communityReferences.removeAllViews()
        referenceViews.forEach { reference ->
            TextView(activity).apply {
                text = activity.getString(R.string.reference_chip_label, reference.title)
                textSize = 12f
                maxLines = 1
                setTextColor(ContextCompat.getColor(activity, R.color.surfaceTextSecondary))
                setBackgroundResource(R.drawable.bg_pill)
                gravity = Gravity.CENTER
                // The chip keeps a 48dp minimum height so it remains an easily tappable touch
                // target despite the small text.
                minimumHeight = ViewUtils.dpToPx(activity, 48f)
                setPadding(ViewUtils.dpToPx(activity, 12f), 0, ViewUtils.dpToPx(activity, 12f), 0)
                contentDescription = activity.getString(R.string.add_reference, reference.title)
                setOnClickListener {
                    val token = "#" + reference.title
                    dismissedTokens.add(token)
                    binding.input.text?.append("$token ")
                }
                binding.communityReferences.addView(
                    this,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply { marginEnd = ViewUtils.dpToPx(activity, 6f) },
                )
            }
        }
        binding.populateReferencesTitle.visibility = if (referenceViews.isEmpty()) View.GONE else View.VISIBLE
        binding.composerContent.post {
            updateListHeight()
        }
    }

    private fun findMentionQuery(): Trigger? {
        val cursor = binding.input.selectionStart
        if (cursor < 0) return null
        val before = binding.input.text.toString().take(cursor)
        // Matches a trigger at the start or after whitespace, followed by up to 80 characters
        // without @, # or newline, ending at the cursor.
        val result = Regex("(?:^|\\s)([@#])([^@#\\n]{0,80})$").find(before) ?: return null
        val trigger = result.groupValues[1]
        val query = result.groupValues[2]
        // @ queries may only hold letters, digits, underscores and spaces, up to 60 characters.
        if (trigger == "@" && !Regex("[\\p{L}\\p{N}_ ]{0,60}").matches(query)) return null
        // Example: after a chip inserts "#Drama ", the text before the cursor is "#Drama ", which
        // starts with the dismissed "#Drama ", so no trigger is returned. The match ignores case.
        if (dismissedTokens.any { token -> (trigger + query).startsWith("$token ", ignoreCase = true) }) return null
        // For "hi @ann" with the cursor at 7, the query is "ann" and the trigger starts at 7 - 3 -
        // 1 = 3, the @ position.
        return Trigger(if (trigger == "@") "users" else "works", cursor - query.length - 1, query, cursor)
    }
}
