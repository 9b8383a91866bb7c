/*
 * Binds avatars, artwork and pull-to-refresh onto existing views. An avatar either loads its image
 * through Glide or falls back to initials drawn on an oval, and the oval's color comes from a
 * fixed palette chosen by the name's hash, so one name always gets one color. Image URLs pass
 * through normalizeUrl, which keeps only http(s) direct-media links and turns everything else into
 * an empty string. The refresh path finds the first scrollable descendant and moves it into a
 * SwipeRefreshLayout at the same child index. It then tags the content view so that later calls do
 * nothing.
 */
package app.artwork

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.library.LocalizedStrings
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.ServerConfigManager
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.Locale
import kotlin.math.abs
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.google.android.material.snackbar.Snackbar
import java.util.WeakHashMap

object ViewUtils {
    @JvmField
    val pendingRunnables = WeakHashMap<View, Runnable>()

    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density).toInt()

    fun gridColumns(context: Context): Int {
        val width = context.resources.configuration.screenWidthDp
        return when {
            width >= 960 -> 6
            width >= 760 -> 5
            width >= 600 -> 4
            else -> 3
        }
    }

    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    // Hides at once; shows after a delay, replacing any pending reveal of the same view.
    fun setVisibleAnimated(view: View, visible: Boolean) = with(view) {
        pendingRunnables.remove(this)?.let { removeCallbacks(it) }
        if (!visible) {
            visibility = View.GONE
        } else if (visibility != View.VISIBLE) {
            val runnable = Runnable {
                pendingRunnables.remove(this)
                alpha = 0f
                translationY = 12f * resources.displayMetrics.density
                scaleX = 0.98f
                scaleY = 0.98f
                visibility = View.VISIBLE
                animate()
                    .alpha(1f)
                    .translationY(0f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(350)
                    .setInterpolator(FastOutSlowInInterpolator())
                    .start()
            }
            pendingRunnables[this] = runnable
            postDelayed(runnable, 350)
        }
    }

    @JvmStatic
    fun showToast(context: Context?, message: String) {
        if (context == null) return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showToastNow(context, message)
        } else {
            Handler(Looper.getMainLooper()).post { showToastNow(context, message) }
        }
    }

    private fun showToastNow(context: Context, message: String) {
        // On API 25 a Snackbar on the hosting activity is shown instead of a toast.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext?.takeIf { c -> c !== it } }
                .filterIsInstance<Activity>()
                .firstOrNull()
                ?: return
            if (activity.isFinishing || activity.isDestroyed) return
            val root = activity.findViewById<View>(android.R.id.content) ?: return
            if (root.isAttachedToWindow) Snackbar.make(root, message, Snackbar.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    fun openUrl(context: Context?, url: String?): Boolean {
        if (context == null || url.isNullOrBlank()) return false
        return runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        }.getOrElse {
            showToast(context, context.getString(R.string.error_no_browsers))
            false
        }
    }

    // Fixed avatar palette
    @JvmField
    val avatarColors = intArrayOf(
        0xFFEF6C00.toInt(),
        0xFF00897B.toInt(),
        0xFF6A4CF6.toInt(),
        0xFFD81B60.toInt(),
        0xFF3949AB.toInt(),
        0xFF43A047.toInt(),
        0xFFF4511E.toInt(),
        0xFF8E24AA.toInt(),
        0xFF039BE5.toInt(),
        0xFF7CB342.toInt()
    )

    // Initials placeholder helper
    fun bindAvatarPlaceholder(view: TextView, name: String?) {
        view.text = initialsOf(name)
        // A new drawable is built on every call, so each view owns its own background.
        val bg = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(colorForName(name))
        }
        view.background = bg
    }

    // Attach a pull-to-refresh wrapper to the Activity's content view
    fun attachSwipeRefresh(activity: Activity, onRefresh: () -> Unit) {
        // android.R.id.content is the activity's root container; if it is missing, nothing is
        // wrapped.
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        // The returned layout is dropped. A null result means nothing scrollable was found or the
        // content was already wrapped.
        wrapWithSwipeRefresh(content, onRefresh)
    }

    // Image loading helper
    fun loadImage(imageView: ImageView, url: String?) {
        // Placeholders, non-http links and stream files reach the loader as an empty string,
        // because the URL is normalized first.
        ImageLoader.load(
            imageView, normalizeUrl(url), 0, 0,
            circleCrop = true,
            placeholderResId = R.drawable.profile_placeholder,
            callback = {}
        )
    }

    fun colorForName(name: String?): Int {
        // The name is trimmed first, so " Ann" and "Ann" get the same color. A null or blank name
        // always gets the first entry.
        val s = name?.trim().orEmpty()
        if (s.isEmpty()) return avatarColors[0]
        // Example: a hash of 23 gives 23 % 10 = 3, which is the fourth palette color.
        val idx = abs(s.hashCode() % avatarColors.size)
        return avatarColors[idx]
    }

    // Initials helper
    fun initialsOf(name: String?): String {
        val input = name?.trim().orEmpty()
        // Null or blank input gets the localized placeholder instead of letters.
        if (input.isEmpty()) return LocalizedStrings.getString(R.string.initial_placeholder)
        // The split is on runs of whitespace, so "john   smith" gives two parts, not four.
        val parts = input.split(Regex("\\s+")).filter { it.isNotBlank() }
        val raw = if (parts.size >= 2) {
            "${parts[0].first()}${parts[1].first()}"
        } else {
            // One word gives its first two characters, and a one-letter name gives one. Example:
            // "madonna" becomes "MA".
            input.take(2)
        }
        // Locale.ROOT keeps the case mapping the same whatever the device language is.
        return raw.trim().uppercase(Locale.ROOT)
    }

    // Sets the image normally OR falls back to Initials if URL is blank
    fun loadImageOrInitials(
        iv: ImageView,
        tv: TextView,
        url: String?,
        name: String?
    ) {
        // resolveUrl is used here rather than normalizeUrl, and only a blank result selects the
        // initials branch.
        val resolved = ServerConfigManager.resolveUrl(url)
        // This runs before both branches, so the view is reset whichever path follows.
        ImageLoader.cancelRequest(iv)
        if (resolved.isBlank()) {
            iv.visibility = View.GONE
            tv.visibility = View.VISIBLE
            bindAvatarPlaceholder(tv, name)
        } else {
            tv.visibility = View.GONE
            iv.visibility = View.VISIBLE
            // The tag is set before the request starts, and the same resolved value goes to
            // TagCheckingListener along with both views and the name.
            iv.tag = resolved
            // Shared circle-crop request options, built once by Glide and reused by every call.
            Glide.with(iv)
                .load(resolved)
                .apply(RequestOptions.circleCropTransform())
                .listener(TagCheckingListener(iv, tv, resolved, name))
                .into(iv)
        }
    }

    fun normalizeUrl(raw: String?): String {
        val trimmed = raw?.trim().orEmpty()
        // An empty string is the single "no image" result, and callers rely on it.
        if (trimmed.isEmpty()) return "" // expect empty string for invalid urls
        // Placeholders are rejected before resolution, so they never reach the server-config
        // lookup.
        if (MediaUtils.isPlaceholderUrl(trimmed)) return ""
        val fixed = when {
            // A scheme-relative value starting with "//" gets "https:" in front. Any other value
            // is resolved against the server configuration.
            trimmed.startsWith("//") -> "https:$trimmed"
            else -> ServerConfigManager.resolveUrl(trimmed)
        }
        // The scheme check ignores case. Anything still not http or https after resolving is
        // rejected.
        if (!fixed.startsWith("https://", true) && !fixed.startsWith("http://", true)) return ""
        return if (MediaUtils.isDirectMediaUrl(fixed)) fixed else ""
    }

    /**
     * Returns the new layout, or null when the view is not a ViewGroup, was already tagged, has no
     * scrollable descendant, or its target already sits in a refresh layout.
     */
    fun wrapWithSwipeRefresh(view: View, onRefresh: () -> Unit): SwipeRefreshLayout? {
        val content = view as? ViewGroup ?: return null
        // already wrapped?
        if (content.getTag(R.id.swipe_content_wrapped) != null) return null
        // find a scrollable descendant
        val target = findScrollableView(content) ?: return null
        // The wrapper is inserted between the target and its parent, so the target must have a
        // ViewGroup parent.
        val parent = target.parent as? ViewGroup ?: return null
        // Parent is already our refresh layout, nothing to do
        if (parent.id == R.id.swipe_refresh) return null
        // Remember layout params and index
        val lp: ViewGroup.LayoutParams? = target.layoutParams
        // The index is read before removal so that the wrapper returns to the same slot and
        // sibling order is kept.
        val index = parent.indexOfChild(target)
        parent.removeViewAt(index)
        // A fixed or MATCH_PARENT height makes the child fill the wrapper, which takes over that
        // height. A WRAP_CONTENT height, or no params at all, keeps the child wrapping.
        val childHeight = if (lp != null && lp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            ViewGroup.LayoutParams.WRAP_CONTENT
        }
        // Create SwipeRefreshLayout
        val refresh = SwipeRefreshLayout(parent.context).apply {
            // This id is what the parent check above uses to spot a target that is already
            // wrapped.
            id = R.id.swipe_refresh
            setColorSchemeColors(ContextCompat.getColor(context, R.color.swipe_refresh_accent))
            setProgressBackgroundColorSchemeColor(ContextCompat.getColor(context, R.color.swipe_refresh_background))
        }
        refresh.addView(target, ViewGroup.LayoutParams.MATCH_PARENT, childHeight)
        // The wrapper receives the target's original layout params, so it fills exactly the space
        // the target had.
        parent.addView(refresh, index, lp)
        // Mark so we never double-wrap
        content.setTag(R.id.swipe_content_wrapped, true)
        // Report whether the wrapped content can still scroll up
        refresh.setOnChildScrollUpCallback { _, _ ->
            findScrollableView(refresh)?.canScrollVertically(-1) == true
        }
        // onRefresh is called on every pull. Ending the spinner is left to the caller.
        refresh.setOnRefreshListener {
            onRefresh()
        }
        return refresh
    }

    // Find first scrollable view (NestedScrollView/ScrollView/RecyclerView), the view itself or a descendant
    fun findScrollableView(view: View): View? {
        // This is a depth-first search that returns the first match in child order, checking the
        // view itself before its children.
        if (view is NestedScrollView) return view
        if (view is ScrollView) return view
        // A RecyclerView counts only when its layout manager scrolls vertically. Otherwise the
        // search goes on into its children.
        if (view is RecyclerView && view.layoutManager?.canScrollVertically() == true) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val found = findScrollableView(view.getChildAt(i))
                if (found != null) return found
            }
        }
        return null
    }

    /**
     * Builds the catalog-revision URL at the root of [base].
     *
     * Returns null unless [base] parses as an HTTPS URL without credentials.
     */
    fun buildCatalogRevisionUrl(base: String): HttpUrl? {
        val baseUrl = base.toHttpUrlOrNull() ?: return null
        if (!baseUrl.isHttps || baseUrl.username.isNotEmpty() || baseUrl.password.isNotEmpty()) return null

        // Scheme, host and port are kept. The path is replaced, and any query or fragment from the
        // base is dropped.
        return baseUrl.newBuilder()
            .encodedPath("/catalog-revision.json")
            .query(null)
            .fragment(null)
            .build()
    }

    /**
     * Returns true when two URLs point at the same scheme, host and port.
     */
    fun isSameEndpoint(first: HttpUrl, second: HttpUrl): Boolean =
        first.scheme == second.scheme && first.host == second.host && first.port == second.port
}

fun View.setVisible(visible: Boolean) = ViewUtils.setVisible(this, visible)

fun Context.dpToPx(dp: Float): Int = ViewUtils.dpToPx(this, dp)

fun showToast(context: Context?, message: String) = ViewUtils.showToast(context, message)
