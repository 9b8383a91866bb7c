/*
 * The detail screen's side of the ads: placements are filled only by a loaded ad, and no ad
 * source fills here (the ads SDK stand-in never fills), so containers stay empty and hidden.
 * The full manager is app.ads.AdManager; these names are the ones the detail screen calls.
 */
package ads

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import java.util.concurrent.CopyOnWriteArrayList

object AdManager {
    private val filled = HashMap<String, View>()

    @JvmStatic
    fun isReady(placement: String): Boolean = synchronized(filled) { filled.containsKey(placement) }

    @JvmStatic
    fun show(activity: Activity, placement: String, container: ViewGroup) {
        val ad = synchronized(filled) { filled.remove(placement) } ?: return
        (ad.parent as? ViewGroup)?.removeView(ad)
        container.removeAllViews()
        container.addView(ad)
        container.visibility = View.VISIBLE
    }

    @JvmStatic
    fun prepare(activity: Activity) {
        AdPolicy.state.prepared = true
    }

    /** With no banner loaded the container is hidden. */
    @JvmStatic
    fun showBanner(container: ViewGroup) {
        if (container.childCount == 0) container.visibility = View.GONE
    }

    @JvmStatic
    fun preload() {
        if (AdPolicy.state.settings.enabled) AdPolicy.notifyChanged()
    }
}

object AdPolicy {
    class Settings(@JvmField var enabled: Boolean = false)

    class State(@JvmField val settings: Settings = Settings(), @JvmField var prepared: Boolean = false)

    @JvmField
    val state = State()

    private val listeners = CopyOnWriteArrayList<Runnable>()

    @JvmStatic
    fun addListener(listener: Runnable) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    @JvmStatic
    fun removeListener(listener: Runnable) {
        listeners.remove(listener)
    }

    @JvmStatic
    fun notifyChanged() = listeners.forEach { it.run() }
}

object AdUnits {
    @JvmField
    var bannerUnit: String = ""
}
