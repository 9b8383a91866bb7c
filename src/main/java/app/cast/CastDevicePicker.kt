/*
 * The sheet that finds somewhere to play the current stream: the media routes the router offers and
 * the DLNA renderers an SSDP search finds on the local network. The player's click listener lays
 * out the sheet from the views this picker owns (status row, device list, rescan and permission
 * buttons); the picker fills the list as results come. Each search carries a session stamp, so
 * answers of a search that was cancelled or replaced are dropped. Choosing a route or a renderer
 * closes the sheet and hands the choice to the player's callbacks.
 */
package app.cast

import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.player.PlayerActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ui.filter.PopupLifecycleObserver

class CastDevicePicker(
    @JvmField
    val activity: PlayerActivity,
    /** Asks for the nearby-devices permission. */
    private val requestPermission: () -> Any?,
    /** Takes the MediaRouter.RouteInfo the user chose. */
    private val onRouteSelected: (Any?) -> Any,
    /** Takes the renderer the user chose. */
    private val onRendererSelected: (Any?) -> Any,
    /** Opens the system's cast settings. */
    private val openSettings: () -> Any?,
) : android.content.DialogInterface {
    @JvmField
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val dialog = BottomSheetDialog(activity)

    val progressBar = ProgressBar(activity)
    val statusText = createLabel(activity.getString(R.string.cast_searching), 14f, Color.WHITE)
    val permissionButton = createButton(activity.getString(R.string.cast_allow_nearby)) { requestPermission() }
    private val deviceList = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    val scrollView = ScrollView(activity).apply { addView(deviceList) }
    val emptyText = createLabel(activity.getString(R.string.cast_none_found), 13f, COLOR_SECONDARY_TEXT)
    val rescanButton = createButton(activity.getString(R.string.cast_search_again)) { startSearch() }

    /** Pauses the search while the player is stopped and ends it when the player goes. */
    @JvmField
    val routeCallback = PopupLifecycleObserver(2, this)

    /** Rebuilds the list whenever the router's routes change. */
    val routeCallbackListener = RouteListener(this)
    val routeSelector: MediaRouteSelector = MediaRouteSelector.Builder()
        .addControlCategory("android.media.intent.category.REMOTE_PLAYBACK")
        .build()
    var mediaRouter: MediaRouter? = null

    @JvmField
    var paused = false
    @JvmField
    var dismissed = false

    /** Stamp of the running search; a callback whose stamp differs belongs to an older one. */
    private var session = 0L
    private var searchJob: Job? = null
    private var renderers: List<DlnaRenderer> = emptyList()

    fun dpToPx(dp: Int): Int = (dp * activity.resources.displayMetrics.density + 0.5f).toInt()

    fun createRoundedBackground(color: Int, radiusDp: Int): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dpToPx(radiusDp).toFloat()
    }

    fun createLabel(text: String, sizeSp: Float, color: Int): TextView = TextView(activity).apply {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        setTextColor(color)
    }

    fun createButton(text: String, onClick: View.OnClickListener): Button = Button(activity).apply {
        this.text = text
        isAllCaps = false
        setTextColor(Color.WHITE)
        background = createRoundedBackground(COLOR_SURFACE, 12)
        setOnClickListener(onClick)
    }

    private fun createButton(text: String, onClick: () -> Unit): Button = createButton(text, View.OnClickListener { onClick() })

    /** The sheet takes at most 85% of the screen's height. */
    fun updateHeight() {
        val max = (activity.resources.displayMetrics.heightPixels * 0.85f).toInt()
        dialog.behavior.maxHeight = max
        dialog.behavior.peekHeight = max
    }

    fun isCurrentSession(stamp: Long): Boolean = !dismissed && stamp == session

    /** Shows the permission button while device search lacks the nearby-devices permission. */
    fun refresh() {
        val missing = Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(activity, "android.permission.NEARBY_WIFI_DEVICES") != PackageManager.PERMISSION_GRANTED
        permissionButton.visibility = if (missing) View.VISIBLE else View.GONE
        if (searchJob == null && !dismissed) startSearch()
    }

    /** Starts a new search: the router's routes at once, the network's renderers as SSDP answers. */
    fun startSearch() {
        if (dismissed) return
        cancelSearch()
        val stamp = ++session
        progressBar.visibility = View.VISIBLE
        statusText.text = activity.getString(R.string.cast_searching)
        emptyText.visibility = View.GONE
        CallbackAdapter(this, stamp, 0).invoke(null)
        searchJob = scope.launch {
            try {
                val found = withContext(Dispatchers.IO) { SsdpDiscovery(this).discover() }
                if (!isCurrentSession(stamp)) return@launch
                renderers = found
                searchJob = null
                progressBar.visibility = View.GONE
                updateRoutes()
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                CallbackAdapter(this@CastDevicePicker, stamp, 1).invoke(e)
            } finally {
                if (session == stamp) searchJob = null
            }
        }
    }

    fun cancelSearch() {
        session++
        searchJob?.cancel()
        searchJob = null
        mediaRouter?.removeCallback(routeCallbackListener)
        progressBar.visibility = View.GONE
    }

    /** Lists the routes and renderers found; an empty list shows the hint and the rescan button. */
    fun updateRoutes() {
        deviceList.removeAllViews()
        val routes = mediaRouter?.routes.orEmpty()
        for (route in routes) {
            deviceList.addView(createButton(route.name) { onStopRequested(route) }, rowParams())
        }
        for (renderer in renderers) {
            deviceList.addView(createButton(renderer.name) { dismiss(); onDismissRequested(renderer) }, rowParams())
        }
        val count = routes.size + renderers.size
        val searching = searchJob != null
        emptyText.visibility = if (count == 0 && !searching) View.VISIBLE else View.GONE
        if (!searching) statusText.text = activity.getString(R.string.cast_found, count)
    }

    private fun rowParams() = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpToPx(6) }

    fun handleError(error: Throwable, stamp: Long) {
        if (!isCurrentSession(stamp)) return
        progressBar.visibility = View.GONE
        statusText.text = activity.getString(R.string.cast_search_failed)
        updateRoutes()
    }

    /** A renderer was chosen: the player casts to it. */
    fun onDismissRequested(renderer: DlnaRenderer) {
        onRendererSelected(renderer)
    }

    /** A route was chosen: the player hands playback to it. */
    fun onStopRequested(route: MediaRouter.RouteInfo) {
        dismiss()
        onRouteSelected(route)
    }

    fun openCastSettings() {
        openSettings()
    }

    override fun cancel() = dismiss()

    /** Ends the search and closes the sheet; later calls do nothing. */
    override fun dismiss() {

        if (dismissed) return
        dismissed = true
        cancelSearch()
        scope.cancel()
        activity.lifecycle.removeObserver(routeCallback)
        if (dialog.isShowing) dialog.dismiss()
        if (activity.downloadTask === this) activity.downloadTask = null
    }

    companion object {
        const val COLOR_DARK_BACKGROUND = -0xededee
        const val COLOR_SURFACE = -0xe1e1e2
        const val COLOR_SECONDARY_TEXT = -0x4c4c4d
        const val COLOR_ACCENT = -0xde690d
    }
}
