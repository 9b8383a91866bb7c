/*
 * Adapts one OnBackPressedCallback class to several owners: the integer kind picks the branch of
 * each handler and how payload is cast, so kind and payload type must agree or the cast throws. On
 * a press, kinds 0, 2, 3 and 5 route to an activity, 4 goes to a lambda and 1 does nothing. Any
 * other kind treats payload as O_2. Only kind 6 also reacts to back start, progress and cancel;
 * every other kind keeps the base behaviour there.
 */
package app.jobs

import android.util.Log
import android.view.View
import androidx.activity.BackEventCompat
import androidx.activity.OnBackPressedCallback
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import app.callbacks.DialogCallback
import app.listeners.RootViewListener
import app.support.IteratorErrors
import app.tasks.DispatchTask
import app.ui.handlers.ClickHandler
import app.download2.DownloadDialogs
import com.google.android.material.bottomsheet.BottomSheetDialog as AppDialog
import com.garvenix.orgs.databinding.DialogExitBinding
import com.garvenix.orgs.ui.MainActivity
import com.garvenix.orgs.ui.detail.DetailActivity
import com.garvenix.orgs.ui.network.NetworkPolicyActivity
import com.garvenix.orgs.ui.player.PlayerActivity
import java.util.Collections
import java.util.Objects
import t0.N_2
import t0.O_2
import t0.V_2
import t0.Y_2
import t0.Z_2
import t0.m_2
import t0.x_2

/**
 * Back callback whose behaviour is chosen by [kind]; [payload] is the object it acts on.
 */
@Suppress("UNCHECKED_CAST")
class BackPressedCallback private constructor(
    private val kind: Int,
    private val payload: Any,
    enabled: Boolean
) : OnBackPressedCallback(enabled) {

    /**
     * Starts disabled; the owner must enable it before presses reach handleOnBackPressed.
     */
    constructor(kind: Int, payload: Any) : this(kind, payload, false)

    /**
     * Starts enabled, with a BackTarget as payload.
     */
    constructor(target: BackTarget, kind: Int) : this(kind, target, true)

    /**
     * Uses kind 4, so a press calls onBackPressed with this callback, which lets the lambda
     * disable or remove it.
     */
    constructor(enabled: Boolean, onBackPressed: (OnBackPressedCallback) -> Unit) : this(4, onBackPressed, enabled)

    override fun handleOnBackCancelled() {
        when (kind) {
            6 -> {
                val loggable = Log.isLoggable("FragmentManager", 3)
                val fragmentManager = payload as O_2
                if (loggable) Objects.toString(fragmentManager)
                if (Log.isLoggable("FragmentManager", 3)) Objects.toString(fragmentManager.h)
                // Nothing happens unless h is set. The steps below run in order and h is cleared
                // only at the end, so every call before that still sees the pending record.
                val transition = fragmentManager.h
                if (transition != null) {
                    transition.r = false
                    transition.d()
                    val record = fragmentManager.h
                    val task = DispatchTask(22, fragmentManager)
                    // p is created lazily, then a DispatchTask(22) over this payload is appended
                    // to it.
                    if (record.p == null) {
                        record.p = ArrayList()
                    }
                    record.p.add(task)
                    fragmentManager.h.e(false, true)
                    // i is true only for the A(true) and F() calls and is reset to false right
                    // after.
                    fragmentManager.i = true
                    fragmentManager.A(true)
                    fragmentManager.F()
                    fragmentManager.i = false
                    fragmentManager.h = null
                }
            }
        }
    }

    override fun handleOnBackPressed() {
        when (kind) {
            0 -> {
                val activity = payload as MainActivity
                // Checked in priority order: an open start drawer closes first, then any tab other
                // than the first jumps to tab 0. Only on tab 0 of a live activity can the exit
                // dialog appear.
                if (activity.binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    activity.binding.drawerLayout.closeDrawers()
                } else if (activity.binding.viewPager.currentItem != 0) {
                    activity.binding.viewPager.setCurrentItem(0, false)
                } else if (!activity.isFinishing && !activity.isDestroyed) {
                    val coordinator = DownloadDialogs.sheetManager
                    // The coordinator gets first refusal; the exit dialog is built only when
                    // isSheetOpen returns false.
                    if (!coordinator.isSheetOpen(activity)) {
                        // Exit confirmation dialog.
                        val dialog = AppDialog(activity)
                        val exitBinding = DialogExitBinding.inflate(activity.layoutInflater)
                        exitBinding.cancelButton.setOnClickListener(ClickHandler(25, dialog))
                        exitBinding.exitButton.setOnClickListener(DispatchClickListener(dialog, 0, activity))
                        ViewCompat.setAccessibilityHeading(exitBinding.titleText, true)
                        ViewCompat.setOnApplyWindowInsetsListener(exitBinding.root, RootViewListener(10))
                        dialog.setContentView(exitBinding.root)
                        // The dialog is registered with the coordinator and shown through it
                        // rather than by calling show directly.
                        coordinator.setDismissHandler(DialogCallback(5), dialog, activity)
                        dialog.setOnShowListener(DialogShowListener(dialog, activity, exitBinding, 0))
                        coordinator.show(dialog)
                    }
                }
            }
            1 -> {
                // Back presses are ignored for this owner.
            }
            // Kind 2 delegates to DetailActivity.handleBackNavigation, and kind 3 finishes this activity
            // together with the ones below it in the task that share its affinity.
            2 -> (payload as DetailActivity).handleBackNavigation()
            3 -> (payload as NetworkPolicyActivity).finishAffinity()
            4 -> (payload as (OnBackPressedCallback) -> Unit).invoke(this)
            5 -> {
                val activity = payload as PlayerActivity
                // Priority: unlock, then leave fullscreen, then close the card panel if its scroll
                // view is visible, then hide a visible overlay. If none of these applies,
                // closeTopPanel still runs.
                if (activity.isLocked) {
                    activity.unlock()
                } else if (activity.isFullscreen) {
                    activity.exitFullscreen()
                } else {
                    // A missing card panel or scroll view counts as GONE, so the check falls
                    // through to the overlay.
                    val cardVisibility = activity.cardPanel?.scrollView?.visibility ?: View.GONE
                    if (cardVisibility == View.VISIBLE) {
                        activity.closeTopPanel()
                    } else {
                        val overlayVisibility = activity.overlay?.root?.visibility ?: View.GONE
                        if (overlayVisibility == View.VISIBLE) {
                            activity.hideOverlay()
                        } else {
                            activity.closeTopPanel()
                        }
                    }
                }
            }
            else -> {
                // Reached by kind 6 and by any kind not listed above. i is held true around
                // A(true) before the pending h is examined.
                val loggable = Log.isLoggable("FragmentManager", 3)
                val fragmentManager = payload as O_2
                if (loggable) Objects.toString(fragmentManager)
                fragmentManager.i = true
                fragmentManager.A(true)
                fragmentManager.i = false
                val transition = fragmentManager.h
                // j is read before h is cleared; when no h is pending, its enabled flag chooses
                // between S() and g.b().
                val callback = fragmentManager.j
                if (transition != null) {
                    val listeners = fragmentManager.n
                    if (!listeners.isEmpty()) {
                        val fragments = LinkedHashSet(O_2.G(fragmentManager.h))
                        for (listener in listeners) {
                            if (listener != null) {
                                throw ClassCastException()
                            }
                            val iterator = fragments.iterator()
                            if (iterator.hasNext()) {
                                iterator.next() as x_2
                                throw NullPointerException()
                            }
                        }
                    }
                    // T is cleared on every op's b before the controllers run.
                    for (op in fragmentManager.h.a as ArrayList<V_2>) {
                        val fragment = op.b
                        if (fragment != null) {
                            fragment.T = false
                        }
                    }
                    // Each controller returned by f over the single pending record gets k and then
                    // c, both with its own operation list.
                    for (controller in fragmentManager.f(ArrayList(Collections.singletonList(fragmentManager.h)), 0, 1) as HashSet<m_2>) {
                        Log.isLoggable("FragmentManager", 3)
                        val operations = controller.c
                        controller.k(operations)
                        controller.c(operations)
                    }
                    // After the controllers finish, any op whose b still has a null m0 gets
                    // g(b).k().
                    for (op in fragmentManager.h.a as ArrayList<V_2>) {
                        val fragment = op.b
                        if (fragment != null && fragment.m0 == null) {
                            fragmentManager.g(fragment).k()
                        }
                    }
                    fragmentManager.h = null
                    fragmentManager.g0()
                    if (Log.isLoggable("FragmentManager", 3)) {
                        callback.isEnabled
                        fragmentManager.toString()
                    }
                } else if (callback.isEnabled) {
                    Log.isLoggable("FragmentManager", 3)
                    fragmentManager.S()
                } else {
                    Log.isLoggable("FragmentManager", 3)
                    fragmentManager.g.b()
                }
            }
        }
    }

    override fun handleOnBackProgressed(backEvent: BackEventCompat) {
        when (kind) {
            6 -> {
                val loggable = Log.isLoggable("FragmentManager", 2)
                val fragmentManager = payload as O_2
                if (loggable) Objects.toString(fragmentManager)
                if (fragmentManager.h != null) {
                    // Runs only while h is pending. For each controller, the k lists of its
                    // operations are merged and duplicates dropped in first-seen order. Each
                    // distinct entry then gets c(backEvent, controller.a) once, so two operations
                    // sharing one entry trigger it once, not twice.
                    for (controller in fragmentManager.f(ArrayList(Collections.singletonList(fragmentManager.h)), 0, 1) as HashSet<m_2>) {
                        Log.isLoggable("FragmentManager", 2)
                        val effects = ArrayList<Any?>()
                        for (operation in controller.c as ArrayList<Z_2>) {
                            effects.addAll(operation.k)
                        }
                        val distinctEffects = effects.toSet().toList()
                        val size = distinctEffects.size
                        for (index in 0 until size) {
                            (distinctEffects[index] as Y_2).c(backEvent, controller.a)
                        }
                    }
                    val iterator = fragmentManager.n.iterator()
                    if (iterator.hasNext()) {
                        throw IteratorErrors.errorFor(iterator)
                    }
                }
            }
            else -> super.handleOnBackProgressed(backEvent)
        }
    }

    override fun handleOnBackStarted(backEvent: BackEventCompat) {
        when (kind) {
            6 -> {
                val loggable = Log.isLoggable("FragmentManager", 3)
                val fragmentManager = payload as O_2
                if (loggable) Objects.toString(fragmentManager)
                // x() runs first, then y is given a new N_2 over this payload with false.
                fragmentManager.x()
                fragmentManager.y(N_2(fragmentManager), false)
            }
            else -> super.handleOnBackStarted(backEvent)
        }
    }
}
