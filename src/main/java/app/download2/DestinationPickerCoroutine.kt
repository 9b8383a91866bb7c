/*
 * Asks the user where a download should be saved and suspends until an answer is known. It returns
 * a folder URI string, an empty string for internal storage, or null when nothing was chosen. A
 * stored default skips the dialog if a persisted write permission still exists for it. Otherwise a
 * bottom sheet offers internal storage, the saved folder and a folder picker, and the tapped row's
 * code resumes the coroutine. The result and the remember checkbox are then written back to
 * SessionStore preferences for the next call.
 */
package app.download2

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import app.artwork.ViewUtils
import app.download.folderLabel
import app.library.SessionStore
import com.google.android.material.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Shared base for every label in the sheet: a text size in sp, a colour int, and 8dp of vertical
 * padding converted to pixels with the screen density.
 */
private fun createTextView(activity: AppCompatActivity, density: Float, text: String, textSize: Float, color: Int): TextView {
    val view = TextView(activity)
    view.text = text
    view.textSize = textSize
    view.setTextColor(color)
    val pad = (8 * density).toInt()
    view.setPadding(0, pad, 0, pad)
    return view
}

/**
 * The row resumes before it dismisses, so its code wins. The isActive check keeps the dismiss
 * listener from then trying a second resume with null, which a continuation does not allow.
 */
private fun addOptionRow(layout: LinearLayout, activity: AppCompatActivity, density: Float, continuation: CancellableContinuation<Int?>, dialog: BottomSheetDialog, text: String, icon: Int, result: Int) {
    val row = createTextView(activity, density, text, 16f, -1)
    val horizontal = (12 * density).toInt()
    row.setCompoundDrawablePadding(horizontal)
    row.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
    val pad = (18 * density).toInt()
    row.setPadding(horizontal, pad, horizontal, pad)
    row.setOnClickListener {
        if (continuation.isActive) continuation.resume(result)
        dialog.dismiss()
    }
    layout.addView(row)
}

suspend fun pickDestination(activity: AppCompatActivity, useDefault: Boolean): String? {
    // Returns null without showing anything when the activity cannot host a dialog: it is
    // destroyed, finishing, has already saved its state, or is not yet STARTED.
    if (activity.isDestroyed || activity.isFinishing || activity.supportFragmentManager.isStateSaved || activity.lifecycle.currentState < Lifecycle.State.STARTED) return null

    if (useDefault) {
        // An empty string is the value choice 0 produces and is returned at once. Null or "ask"
        // falls through to the dialog. Any other value is parsed as a tree URI.
        val defaultValue = SessionStore.sp.getString("download_destination_default_v2", "ask")
        when (defaultValue) {
            "" -> return ""
            null, "ask" -> {}
            else -> {
                // The permission lookup runs on IO. The stored URI is reused only while a
                // persisted permission for exactly that URI still grants write access. Otherwise
                // the default is reset to "ask" and a toast is shown before the dialog opens.
                val loaded = withContext(Dispatchers.IO) {
                    activity.contentResolver.persistedUriPermissions.any { it.uri == Uri.parse(defaultValue) && it.isWritePermission }
                }
                if (loaded) return defaultValue
                SessionStore.sp.edit().putString("download_destination_default_v2", "ask").apply()
                ViewUtils.showToast(activity, activity.getString(com.garvenix.orgs.R.string.destination_picker_coroutine_toast))
            }
        }
    }

    // Remember is on by default, and only an explicit "0" turns it off. The checkbox listener
    // updates this local, which is read after the sheet resumes.
    var rememberChecked = SessionStore.sp.getString("download_remember_destination_v3", "1") != "0"
    // Resumes with 0 (internal storage), 1 (saved folder), 2 (choose folder) or null when dismissed
    val choice = suspendCancellableCoroutine<Int?> { continuation ->
        val dialog = BottomSheetDialog(activity)
        val density = activity.resources.displayMetrics.density
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (22 * density).toInt(); setPadding(pad, (20 * density).toInt(), pad, (24 * density).toInt())
            background = GradientDrawable().apply {
                setColor(Color.rgb(15, 25, 43))
                val r = (24 * density).toInt().toFloat()
                cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
            }
        }
        layout.addView(createTextView(activity, density, activity.getString(2131886557), 20f, -1).apply {
            setTypeface(typeface, Typeface.BOLD)
        })
        layout.addView(createTextView(activity, density, activity.getString(2131886553), 13f, Color.rgb(169, 185, 205)))
        addOptionRow(layout, activity, density, continuation, dialog, activity.getString(2131886552), android.R.drawable.ic_menu_save, 0)
        // The saved-folder row appears only when a tree URI is stored, so result 1 can only come
        // back then.
        val treeUri = SessionStore.sp.getString("download_destination_tree_v1", null).orEmpty()
        if (treeUri.isNotEmpty()) {
            addOptionRow(layout, activity, density, continuation, dialog, "${activity.getString(2131886555)}\n${treeUri.folderLabel()}", android.R.drawable.ic_menu_recent_history, 1)
        }
        addOptionRow(layout, activity, density, continuation, dialog, activity.getString(2131886550), android.R.drawable.ic_menu_search, 2)
        layout.addView(com.google.android.material.checkbox.MaterialCheckBox(activity, null).apply {
            text = activity.getString(2131886500)
            textSize = 13f
            setTextColor(Color.rgb(169, 185, 205))
            isChecked = rememberChecked
            setOnCheckedChangeListener { _, checked -> rememberChecked = checked }
        })
        dialog.setContentView(layout)
        // Back press or an outside tap resumes with null. Cancelling the caller's coroutine
        // dismisses the sheet so it does not outlive the request.
        dialog.setOnDismissListener(DismissListener(0, continuation))
        continuation.invokeOnCancellation { dialog.dismiss() }
        dialog.show()
        // Runs after show so the sheet's views exist. Making the container and window transparent
        // lets the layout's rounded top corners show, and the navigation bar is tinted to match
        // the layout.
        dialog.findViewById<View>(R.id.design_bottom_sheet)?.setBackgroundColor(Color.TRANSPARENT)
        dialog.window?.let {
            it.setBackgroundDrawableResource(android.R.color.transparent)
            it.setNavigationBarColor(Color.rgb(15, 25, 43))
            WindowInsetsControllerCompat(it, it.decorView).isAppearanceLightNavigationBars = false
        }
    }

    // Choice 1 checks the saved tree's permission again, since it may have been revoked after the
    // sheet was built. If it is gone, it falls back to requestTreeFolder on the main dispatcher,
    // as choice 2 does, and that result becomes the folder.
    val folder = when (choice) {
        0 -> ""
        1 -> {
            val savedTree = SessionStore.sp.getString("download_destination_tree_v1", null).orEmpty()
            val loaded = withContext(Dispatchers.IO) {
                activity.contentResolver.persistedUriPermissions.any { it.uri == Uri.parse(savedTree) && it.isWritePermission }
            }
            if (loaded) {
                savedTree
            } else {
                withContext(Dispatchers.Main.immediate) { DestinationPrompt(activity).show() }
            }
        }
        2 -> withContext(Dispatchers.Main.immediate) { DestinationPrompt(activity).show() }
        else -> null
    }

    // Preferences change only when a folder was obtained. With remember on, picking internal
    // storage stores an empty string as the default, and the next call with useDefault returns it
    // without a dialog. With remember off, the default goes back to "ask".
    if (folder != null) {
        SessionStore.sp.edit().putString("download_remember_destination_v3", if (rememberChecked) "1" else "0").apply()
        SessionStore.sp.edit().putString("download_destination_default_v2", if (rememberChecked) folder else "ask").apply()
    }
    return folder
}
