/*
 * The companion campaign dialog that PromoManager shows: the animated art, the campaign's title and
 * body, and one button per campaign button. A button tap goes through ClickDispatcher kind 2, which
 * hands its index to callback once (pendingClose). DialogShowListener mode 2 sizes the window and,
 * for a typing campaign, empties the text and posts dismissAction, which types the body back in at
 * the campaign's speed (characters per second). DismissHandler kind 4 stops the handler and the art
 * and runs theme, the owner's close action.
 */
package app.voice

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import app.artwork.dpToPx
import app.channelfilter.DialogShowListener
import app.companion.CompanionCampaign
import app.jobs.ClickDispatcher
import com.garvenix.orgs.ui.MainActivity
import ui.filter.DismissHandler

class ArtDialog(
    val activity: MainActivity,
    val data: CompanionCampaign,
    icons: Pair<Bitmap?, Bitmap?>,
    @JvmField val callback: (Int) -> Unit,
    @JvmField val theme: () -> Any?
) : Dialog(activity) {
    @JvmField val handler = Handler(Looper.getMainLooper())
    @JvmField val artView = AnimatedArtView(activity, icons, data.motion)
    val textView = TextView(activity)
    @JvmField var pendingClose = false
    private var typed = 0

    /** Types the body one character per step; each step posts the next until the text is whole. */
    val dismissAction: Runnable = object : Runnable {
        override fun run() {
            if (typed >= data.body.length) return
            typed++
            textView.text = data.body.substring(0, typed)
            handler.postDelayed(this, 1000L / data.speed)
        }
    }

    fun dp(value: Int): Int = context.dpToPx(value.toFloat())

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(16))
            background = GradientDrawable().apply {
                setColor(0xFF102A3B.toInt())
                cornerRadius = dp(18).toFloat()
                setStroke(dp(1), 0xFF31586C.toInt())
            }
        }
        root.addView(artView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(120)))
        val title = TextView(context).apply {
            text = data.title
            setTextColor(Color.WHITE)
            textSize = 19f
            setTypeface(typeface, Typeface.BOLD)
        }
        root.addView(title, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })
        textView.text = data.body
        textView.setTextColor(0xFFABC6D8.toInt())
        textView.textSize = 14f
        root.addView(textView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })
        data.buttons.forEachIndexed { index, button ->
            val primary = button.style != "secondary"
            val view = TextView(context).apply {
                text = button.label
                gravity = Gravity.CENTER
                textSize = 13f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(if (primary) 0xFF062733.toInt() else Color.WHITE)
                background = GradientDrawable().apply {
                    setColor(if (primary) 0xFF29C7DB.toInt() else Color.TRANSPARENT)
                    cornerRadius = dp(11).toFloat()
                    if (!primary) setStroke(dp(1), 0xFF29C7DB.toInt())
                }
                setOnClickListener(ClickDispatcher(index, 2, this@ArtDialog))
            }
            root.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)).apply { topMargin = dp(10) })
        }
        setContentView(root)
        setOnShowListener(DialogShowListener(this, activity, 2))
        setOnDismissListener(DismissHandler(4, this))
    }
}
