/*
 * Handles clicks for three actions chosen by kind. Kinds 0 and 1 inflate the same sheet through
 * MenuInfoSheetBinding and show it in an ActionSheetDialog, differing only in the DismissClickListener codes and
 * the BottomSheetShowListener code they attach. Any other kind clears cached data: the ApiClient
 * cache, preferences whose keys start with discovery_v1_, and Glide's memory cache. It then starts
 * a ContextRunnable on a new thread and shows a message. The preference and Glide steps are each
 * wrapped in runCatching, so a failure in one still lets the other and the final message run.
 */
package app.ui2

import app.artwork.ViewUtils
import app.databinding.MenuInfoSheetBinding
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import app.auth.BottomSheetShowListener
import app.library.SessionStore
import app.jobs.DismissClickListener
import app.ui.ActivityBase
import app.ui.sheet.ActionSheetDialog
import app.work.ContextRunnable
import com.bumptech.glide.Glide
import com.garvenix.orgs.data.remote.ApiClient
import com.garvenix.orgs.R

class MenuClickListener(@JvmField val host: ActivityBase, @JvmField val kind: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        val activity = host
        when (kind) {
            0 -> {
                val dialog = ActionSheetDialog(activity)
                val sheet = MenuInfoSheetBinding.inflate(activity.layoutInflater)
                dialog.setContentView(sheet.root as NestedScrollView)
                // Each listener receives the dialog together with a code that is different for
                // kind 0 and kind 1.
                val closeListener = DismissClickListener(dialog, 9)
                (sheet.closeButton as ImageView).setOnClickListener(closeListener)
                val confirmListener = DismissClickListener(dialog, 10)
                (sheet.confirmButton as TextView).setOnClickListener(confirmListener)
                dialog.setOnShowListener(BottomSheetShowListener(5, dialog))
                dialog.show()
            }
            1 -> {
                val dialog = ActionSheetDialog(activity)
                val sheet = MenuInfoSheetBinding.inflate(activity.layoutInflater)
                dialog.setContentView(sheet.root as NestedScrollView)
                val closeListener = DismissClickListener(dialog, 27)
                (sheet.closeButton as ImageView).setOnClickListener(closeListener)
                val confirmListener = DismissClickListener(dialog, 28)
                (sheet.confirmButton as TextView).setOnClickListener(confirmListener)
                dialog.setOnShowListener(BottomSheetShowListener(9, dialog))
                dialog.show()
            }
            else -> {
                ApiClient.clearCaches()
                runCatching {
                    val editor = SessionStore.sp.edit()
                    // The removals are collected in one editor and written together by the single
                    // apply call after the loop.
                    for (key in SessionStore.sp.all.keys) {
                        if (key.startsWith("discovery_v1_", false)) {
                            editor.remove(key)
                        }
                    }
                    editor.apply()
                }
                runCatching {
                    val applicationContext = activity.applicationContext
                    // The memory cache is cleared on the click's thread, while the ContextRunnable
                    // work runs on a separate new thread.
                    Glide.get(applicationContext).clearMemory()
                    Thread(ContextRunnable(applicationContext, 3)).start()
                }
                ViewUtils.showToast(activity, activity.getString(R.string.menu_click_listener_toast))
            }
        }
    }
}
