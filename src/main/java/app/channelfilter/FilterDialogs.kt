/*
 * Builds and presents a bottom sheet for picking one filter option. It stacks a drag knob, a
 * titled header with a close button, an optional hint, an optional search field and a scrolling
 * option list. OptionAdapter receives onPick, and the search field's watcher is given the same
 * adapter. After the content is set, defaultSpec prepares and presents the dialog, and
 * DialogShowListener mode 0 finishes the sheet's setup with the panel once it shows.
 */
package app.channelfilter

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import app.artwork.ViewUtils
import app.base.ActivityBase
import app.data.BottomSheetManager
import app.extractor.ClientFactory
import app.handler.ActivityCallbacks
import app.jobs.DismissClickListener
import androidx.core.view.ViewCompat
import com.garvenix.orgs.data.model.ChannelDirectoryFilters
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView
import androidx.core.content.ContextCompat
import app.ui2.ActionSheetDialog
import com.garvenix.orgs.R

object FilterDialogs {
    /**
     * One instance shared by every call; it gates new sheets through isShown and later sets up and
     * presents each one.
     */
    @JvmField
    val defaultSpec = BottomSheetManager(10, false)

    @JvmStatic
    fun showFilterDialog(
        activity: ActivityBase,
        title: String,
        options: ArrayList<ChannelDirectoryFilters.Option>,
        selected: String,
        hint: String,
        showSearch: Boolean,
        onPick: (String) -> Any?
    ) {
        // No sheet is built for a finishing or destroyed activity, or while defaultSpec.isShown
        // reports true for it.
        if (activity.isFinishing || activity.isDestroyed || defaultSpec.isShowing(activity)) return
        val dialog = ActionSheetDialog(activity)

        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(2131230997)
            setPadding(dp(activity, 16), dp(activity, 9), dp(activity, 16), dp(activity, 12))
        }
        val knob = View(activity).apply {
            setBackgroundResource(2131230940)
        }
        panel.addView(knob, LinearLayout.LayoutParams(dp(activity, 32), dp(activity, 3)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = dp(activity, 9)
        })

        val header = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        val titleView = TextView(activity).apply {
            text = title
            textSize = 16f
            setTextColor(ContextCompat.getColor(activity, R.color.text_color))
            setTypeface(null, Typeface.BOLD)
            ViewCompat.setAccessibilityHeading(this, true)
            gravity = Gravity.CENTER_VERTICAL
        }
        header.addView(
            titleView,
            LinearLayout.LayoutParams(0, dp(activity, 43), 1f)
        )
        val close = ImageView(activity).apply {
            setImageResource(2131231231)
            setPadding(
                dp(activity, 12), dp(activity, 12),
                dp(activity, 12), dp(activity, 12)
            )
            imageTintList = ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.title_text))
            contentDescription = activity.getString(2131886335)
            isFocusable = true
            // The close button is wired to the dialog before it is shown and is focusable, so it
            // can be reached by key navigation.
            setOnClickListener(DismissClickListener(dialog, 4))
        }
        header.addView(close, LinearLayout.LayoutParams(dp(activity, 43), dp(activity, 43)))
        panel.addView(header)

        // A blank or whitespace-only hint adds no row at all.
        if (hint.isBlank().not()) {
            panel.addView(
                TextView(activity).apply {
                    text = hint
                    textSize = 10f
                    setTextColor(ContextCompat.getColor(activity, R.color.title_text))
                    setPadding(0, 0, 0, dp(activity, 10))
                },
                LinearLayout.LayoutParams(-1, -2)
            )
        }

        val list = FocusSafeRecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            overScrollMode = View.OVER_SCROLL_NEVER
        }
        // The adapter holds the same list object the caller passed, not a copy, plus the dialog
        // and onPick.
        val adapter = OptionAdapter(options, activity, selected, dialog, onPick)
        list.adapter = adapter

        if (showSearch) {
            // Added before the list, so in the vertical panel the search field sits above it.
            panel.addView(
                EditText(activity).apply {
                    setHint(activity.getString(2131886472))
                    textSize = 12f
                    setTextColor(ContextCompat.getColor(activity, R.color.text_color))
                    setHintTextColor(ContextCompat.getColor(activity, R.color.rating_empty))
                    isSingleLine = true
                    inputType = InputType.TYPE_CLASS_TEXT
                    setPaddingRelative(dp(activity, 11), 0, dp(activity, 11), 0)
                    setBackgroundResource(2131230913)
                    addTextChangedListener(ExpiryPolicy(adapter, options))
                },
                LinearLayout.LayoutParams(-1, dp(activity, 40)).apply {
                    bottomMargin = dp(activity, 7)
                }
            )
        }

        // The list fits its rows but stays within the space left on screen, with a minimum height.
        val screenCap = (activity.resources.displayMetrics.heightPixels * 0.66f).toInt()
        val reserved = dp(activity, if (showSearch) 115 else 95)
        // Example, assuming dp doubles its input on a 2000 px high screen without search: the cap
        // is 1320, reserved is 190, and the bound is max(192, 1130), which is 1130. Ten options
        // need 960, so the list is 960; thirty options need 2880 and are clamped to 1130.
        val listHeight = minOf(
            options.size * dp(activity, 48),
            maxOf(dp(activity, 96), screenCap - reserved)
        )
        panel.addView(list, LinearLayout.LayoutParams(-1, listHeight))
        ViewCompat.setOnApplyWindowInsetsListener(panel, ActivityCallbacks(21, activity))

        dialog.setContentView(panel)
        // maxWidth gets 560 dp and maxHeight 78% of the screen height; for example, 2000 px gives 1560.
        dialog.behavior.maxWidth = dp(activity, 560)
        dialog.behavior.maxHeight = (activity.resources.displayMetrics.heightPixels * 0.78f).toInt()
        // Registered before the sheet shows, so mode 0 runs with this panel when it first shows.
        dialog.setOnShowListener(DialogShowListener(dialog, panel, 0))
        defaultSpec.show(ClientFactory(5), dialog, activity)
    }

    /**
     * Converts dp to pixels through ViewUtils.dpToPx, passing the value as a float.
     */
    @JvmStatic
    fun dp(activity: ActivityBase, value: Int): Int = ViewUtils.dpToPx(activity, value.toFloat())
}
