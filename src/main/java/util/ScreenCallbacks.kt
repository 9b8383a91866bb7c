/*
 * Screen-size changes handed to an activity's action while it lives; FocusAnchors keeps the view
 * each window gives the focus to first.
 */
package util

import android.content.ComponentCallbacks
import android.content.res.Configuration
import android.view.View
import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * register adds component callbacks to the activity and removes them when its lifecycle reaches
 * onDestroy, so they end with the activity.
 */
object ScreenCallbacks {
    @JvmStatic
    fun register(activity: ComponentActivity, onChanged: () -> Unit) {
        val callbacks = object : ComponentCallbacks {
            // Every configuration change calls onChanged, but the new configuration itself is not
            // passed on.
            override fun onConfigurationChanged(newConfig: Configuration) = onChanged()

            @Deprecated("Deprecated in Java")
            override fun onLowMemory() {}
        }
        activity.registerComponentCallbacks(callbacks)
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) = activity.unregisterComponentCallbacks(callbacks)
        })
    }
}

object FocusAnchors {
    /**
     * The map holds its keys weakly and each value through a WeakReference, so neither a window's
     * key view nor its anchor view is kept alive by being stored here.
     */
    @JvmField
    val anchors: MutableMap<View, WeakReference<View>> = WeakHashMap()
}
