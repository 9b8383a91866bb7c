/*
 * Keeps one retry action per root view, stored both in the root's tag under a fixed id and in a
 * weak map that retryFor scans. It also fills error text and shows retry snackbars for connection
 * problems. registerRetry and showRetrySnackbar clear any earlier binding first. runRetry runs a
 * binding only while it is still in the tag, and clears it before running, so a stale binding
 * never fires. Clearing also dismisses the snackbar the binding refers to.
 */
@file:JvmName("SnackbarHelperKt")

package app.ui2

import android.content.Context
import android.content.res.ColorStateList
import android.net.ConnectivityManager
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.capture.SupportReport
import app.jobs.DispatchClickListener
import app.library.AuthStatus
import app.library.SessionManager
import app.library.SessionStore
import app.panel.ActionDispatcher
import app.ui.handlers.ClickHandler
import androidx.core.content.ContextCompat
import com.garvenix.orgs.R
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/** Retry bindings keyed by the root view they were registered on. */
@JvmField
val registry = WeakHashMap<View, WeakReference<RetryBinding>>()

/** Forgets the retry bound to [root] and dismisses its snackbar, if any. */
fun clearPendingAction(root: View) {
    // The tag decides which binding is current; the map entry is removed too, so retryFor stops
    // seeing this root.
    val binding = root.getTag(2131363378) as? RetryBinding
    registry.remove(root)
    root.setTag(2131363378, null)
    if (binding != null) {
        // Bindings from registerRetry hold an empty bar reference, so for them nothing is
        // dismissed.
        binding.snackbarRef.get()?.dismiss()
    }
}

fun getErrorMessage(context: Context): String {
    val state = SessionManager.currentState()
    // When online but the status is neither IDLE nor READY, the session's own message is used;
    // otherwise the online or offline string is chosen.
    return if (isNetworkAvailable(context) && !listOf(AuthStatus.IDLE, AuthStatus.READY).contains(state.kind)) {
        SessionManager.statusMessage()
    } else {
        context.getString(if (isNetworkAvailable(context)) R.string.snackbar_error else R.string.snackbar_offline)
    }
}

/** Whether a shown, enabled retry button exists in the hierarchy of [view]. */
fun hasSupportButton(view: View): Boolean {
    // A hidden view hides its whole subtree, so the search stops there.
    if (!view.isShown) {
        return false
    }
    if (view.id == 2131362123 && view.isEnabled) {
        return true
    }
    if (view is ViewGroup) {
        for (i in 0 until view.childCount) {
            if (hasSupportButton(view.getChildAt(i))) {
                return true
            }
        }
    }
    return false
}

/**
 * Any exception, such as a missing service or permission, yields false.
 */
fun isNetworkAvailable(context: Context): Boolean = runCatching {
    val manager = context.getSystemService("connectivity") as ConnectivityManager
    var online = false
    // From API 23 the active network's capabilities are checked; older versions use the active
    // NetworkInfo's connected state.
    if (Build.VERSION.SDK_INT >= 23) {
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        if (capabilities != null) {
            online = capabilities.hasCapability(12)
        }
    } else {
        val info = manager.activeNetworkInfo
        online = info != null && info.isConnected
    }
    online
}.getOrDefault(false)

/**
 * Puts [message] into the first text view under [view] and hides the others. With [signInAware]
 * the retry button turns into a sign-in action when sign-in is required; otherwise the support
 * view is removed.
 */
fun showError(view: View, message: String = getErrorMessage(view.context), signInAware: Boolean = true) {
    val textViews = ArrayList<TextView>()
    collectTextViews(textViews, view)
    // The list is filled depth-first, so the first text view in layout order gets the message; if
    // the list is empty, nothing changes.
    textViews.firstOrNull()?.text = message
    for (textView in textViews.drop(1)) {
        textView.visibility = View.GONE
    }
    if (signInAware) {
        SupportReport.attachSupportButton(view, message, null, null)
        val userId = SessionStore.sp.getString("user_id", "")
        // A null user id counts as empty, so the button is swapped only for a stored non-empty id
        // whose status is SIGN_IN_REQUIRED.
        if ((userId ?: "").isNotEmpty()) {
            val state = SessionManager.currentState()
            if (state.kind == AuthStatus.SIGN_IN_REQUIRED) {
                val button = view.findViewById<View>(2131362123)
                if (button != null) {
                    (button as? TextView)?.setText(2131886111)
                    button.setOnClickListener(ClickHandler(1, view))
                }
            }
        }
    } else {
        // Without signInAware the support view is removed from its parent, not just hidden.
        val support = view.findViewWithTag<View>("garvenix_telegram_error_support")
        if (support != null) {
            (support.parent as? ViewGroup)?.removeView(support)
        }
    }
}

/** Collects text views under [view], skipping the retry button and the support view. */
fun collectTextViews(list: ArrayList<TextView>, view: View) {
    if (view is TextView) {
        if (view.id != 2131362123 && view.tag != "garvenix_telegram_error_support") {
            list.add(view)
        }
    }
    if (view is ViewGroup) {
        for (i in 0 until view.childCount) {
            collectTextViews(list, view.getChildAt(i))
        }
    }
}

fun registerRetry(root: View, action: () -> Unit) {
    // Clearing first dismisses any snackbar still tied to this root.
    clearPendingAction(root)
    val binding = RetryBinding(action, WeakReference<Snackbar>(null))
    root.setTag(2131363378, binding)
    registry[root] = WeakReference(binding)
}

/** Runs the retry if it is still the one bound to a visible [view]. */
fun runRetry(view: View, binding: RetryBinding): Boolean {
    if (view.isAttachedToWindow && view.isShown && view.getTag(2131363378) === binding) {
        // The binding is cleared before the action runs, so an action that registers a new retry
        // on the same root keeps it.
        clearPendingAction(view)
        runAction(binding.action)
        return true
    }
    return false
}

fun runAction(action: () -> Unit) {
    ActionDispatcher.prepare()
    action()
}

/** Runs every retry whose visible root contains [view] or is one of its ancestors. */
fun retryFor(view: View): Boolean {
    // Matches are collected before any of them run, because runRetry changes registry
    // through clearPendingAction, and changing the map while iterating it would throw.
    val matches = registry.entries.mapNotNull { entry ->
        val key = entry.key
        // The bound root and its parents are walked upward; a root matches when view is that root
        // or one of its ancestors. A root that is detached or hidden, or whose binding has been
        // collected, is skipped.
        val binding = entry.value.get()?.takeIf {
            key.isAttachedToWindow && key.isShown &&
                generateSequence(key) { it.parent as? View }.any { it === view }
        }
        binding?.let { key to it }
    }
    var handled = false
    // Returns true if at least one retry ran.
    for ((target, binding) in matches) {
        if (runRetry(target, binding)) {
            handled = true
        }
    }
    return handled
}

fun showRetrySnackbar(root: View, message: String, action: () -> Unit): Snackbar? {
    clearPendingAction(root)
    // If no bar is made, nothing is registered and null is returned.
    val bar = UiUtils.showSnackbarSafely(root, message, -2) ?: return null
    val binding = RetryBinding(action, WeakReference(bar))
    root.setTag(2131363378, binding)
    registry[root] = WeakReference(binding)
    bar.setAction(R.string.retry, DispatchClickListener(root, 15, binding))
    val dismissCallback = RetryDismissCallback(root, binding)
    bar.addCallback(dismissCallback)
    val tint = ColorStateList.valueOf(ContextCompat.getColor(root.context, R.color.tint))
    val layout = bar.view as ViewGroup
    layout.backgroundTintList = tint
    val messageColor = ContextCompat.getColor(root.context, R.color.text_color)
    (layout.getChildAt(0) as SnackbarContentLayout).messageView.setTextColor(messageColor)
    val actionColor = ContextCompat.getColor(root.context, R.color.action_color)
    (layout.getChildAt(0) as SnackbarContentLayout).actionView.setTextColor(actionColor)
    // The message is applied after the colours and before show.
    UiUtils.showNetworkNotice(bar, message)
    bar.show()
    return bar
}

fun showDefaultSnackbar(root: View, action: () -> Unit) {
    showRetrySnackbar(root, getErrorMessage(root.context), action)
}
