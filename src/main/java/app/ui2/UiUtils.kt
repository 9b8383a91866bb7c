/*
 * Small view helpers shared by the poster grids, home rows and sheets: poster image and type
 * labels, grid setup, list diffs dispatched to an adapter, the dialog width, trailer pages in a
 * WebView, and snackbars that are made only where the view has a parent that can hold one.
 */
package app.ui2

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.home.util.HomeUtils
import com.garvenix.orgs.data.model.Poster
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout
import java.util.Locale
import android.content.ContextWrapper
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.library.SessionStore
import com.garvenix.orgs.data.model.NameBadge
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import com.garvenix.orgs.R

object UiUtils {

    /** The poster's image, else its cover; null when both are blank. */
    @JvmStatic
    fun getPosterImage(poster: Poster): String? =
        poster.image.ifBlank { poster.cover }.takeIf { it.isNotBlank() }

    /** Shows the poster's type label, or hides the view when there is none. */
    @JvmStatic
    fun bindPosterType(view: TextView, poster: Poster) {
        val label = HomeUtils.posterTypeLabel(poster)
        view.text = label
        view.visibility = if (label.isBlank()) View.GONE else View.VISIBLE
    }

    /** Shows the episode badge (or note) of a poster that is airing now; hides it otherwise. */
    @JvmStatic
    fun bindAiringStatus(view: TextView, poster: Poster) {
        val text = if (poster.airingNow) poster.episodeBadge.ifBlank { poster.airingNote }.trim() else ""
        view.text = text
        view.visibility = if (text.isBlank()) View.GONE else View.VISIBLE
    }

    /** The localized label for a type string such as "movie" or "serie"; other types as given. */
    @JvmStatic
    fun getTypeLabel(context: Context, type: String?): String {
        val value = (type ?: "").trim().lowercase(Locale.US)
        return when {
            value.contains("anime") -> context.getString(R.string.anime)
            value.contains("serie") -> context.getString(R.string.serie)
            value.contains("movie") -> context.getString(R.string.movie)
            else -> (type ?: "").trim()
        }
    }

    /** Width of a centred dialog: the screen less 24dp on each side, at most 560dp. */
    @JvmStatic
    fun dialogWidth(context: Context): Int {
        val metrics = context.resources.displayMetrics
        val margin = (24 * metrics.density).toInt()
        val max = (560 * metrics.density).toInt()
        return minOf(metrics.widthPixels - 2 * margin, max)
    }

    /** Lays [recycler] out as a grid of [columns] columns and attaches [adapter]. */
    @JvmStatic
    fun setupGridAdapter(recycler: RecyclerView, adapter: RecyclerView.Adapter<*>, columns: Int) {
        recycler.layoutManager = GridLayoutManager(recycler.context, maxOf(1, columns))
        recycler.adapter = adapter
    }

    /**
     * Compares the two snapshots item by item with equals and sends the resulting inserts,
     * removals, moves and changes to [adapter].
     */
    @JvmStatic
    fun submitServerDiff(adapter: RecyclerView.Adapter<*>, oldItems: List<*>, newItems: List<*>) {
        val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = oldItems.size
            override fun getNewListSize() = newItems.size
            override fun areItemsTheSame(oldPosition: Int, newPosition: Int) =
                oldItems[oldPosition] == newItems[newPosition]
            override fun areContentsTheSame(oldPosition: Int, newPosition: Int) =
                oldItems[oldPosition] == newItems[newPosition]
        })
        result.dispatchUpdatesTo(adapter)
    }

    /**
     * Loads a trailer page into [webView] with script support. WebViewErrorClient keeps navigation
     * on the trailer's site and reports the first failure code to [onError] or, otherwise, the
     * finished load to [onFinished].
     */
    @JvmStatic
    fun loadTrailer(webView: WebView, url: String, onError: (Any?) -> Any?, onFinished: () -> Any?) {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewErrorClient(url, { code -> onError(code) }, { onFinished() })
        webView.loadUrl(url)
    }

    /** Makes a snackbar on [view]; null when the view has no parent a snackbar can use. */
    @JvmStatic
    fun showSnackbarSafely(view: View, message: String, duration: Int): Snackbar? =
        try {
            Snackbar.make(view, message, duration)
        } catch (e: IllegalArgumentException) {
            null
        }

    /** Puts [message] on [bar], letting a long notice wrap instead of being cut. */
    @JvmStatic
    fun showNetworkNotice(bar: Snackbar, message: String) {
        bar.setText(message)
        ((bar.view as ViewGroup).getChildAt(0) as? SnackbarContentLayout)?.messageView?.maxLines = 4
    }

    /**
     * Whether the session a sheet was opened under still stands: the same session generation, the
     * same stored user id and the same active server.
     */
    @JvmStatic
    fun isLoggedInAs(generation: Long, userId: String, baseUrl: String): Boolean =
        SessionStore.sessionGeneration == generation &&
            SessionStore.sp.getString("user_id", "").orEmpty() == userId &&
            ServerConfigManager.getActiveBaseUrl() == baseUrl

    /**
     * Opens the badge details sheet for [userId]. The badge and membership the caller knows show
     * at once; for the signed-in user the subscription is then read and shown in their place, and
     * the sheet closes when the session changed meanwhile.
     */
    @JvmStatic
    fun showBadgeDetailsSheet(context: Context, badgeName: NameBadge?, isSubscribed: Boolean?, userId: String) {
        var base: Context? = context
        while (base is ContextWrapper && base !is AppCompatActivity) base = base.baseContext
        val host = base as? AppCompatActivity ?: return
        if (host.isFinishing || host.isDestroyed) return
        val pad = (16 * host.resources.displayMetrics.density).toInt()
        val content = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
        val secondary = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
        val root = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(secondary)
            addView(content)
        }
        val dialog = BottomSheetDialog(host)
        dialog.setContentView(root)
        val attachState = ObjectRef<View.OnAttachStateChangeListener?>()
        val known = BadgeDetails(
            badgeVisible = badgeName?.visible(),
            membershipActive = isSubscribed,
            membershipKnown = isSubscribed != null,
            membershipPlan = null,
            membershipExpires = null,
            daysLeft = null,
            badgeLabel = getBadgeLabel(badgeName),
            level = badgeName?.takeIf { it.visible() }?.level
        )
        fillBadgeDetails(content, host, secondary, true, attachState, known, false)
        val dismissed = BooleanRef()
        dialog.setOnDismissListener { dismissed.element = true }
        dialog.show()
        val storedId = SessionStore.sp.getString("user_id", "").orEmpty()
        if (storedId.isEmpty() || storedId != userId) return
        val generation = SessionStore.sessionGeneration
        val baseUrl = ServerConfigManager.getActiveBaseUrl()
        host.lifecycleScope.launch {
            dialog.updateCoroutine(dismissed, userId, badgeName, storedId, generation, baseUrl, content, host, secondary, true, attachState)
        }
    }
}
