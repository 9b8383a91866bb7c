/*
 * Formats relative times in English or Arabic, classifies URLs as placeholders or direct media,
 * and starts image loads, preloads and share intents. Single loads go through
 * ImageLoader.loadDefaults with zero sizes. Preloading trims, filters, de-duplicates and caps a
 * URL list before warming Glide through the application context. The two URL classifiers are also
 * what ViewUtils.normalizeUrl uses to reject links. Sharing builds a watch URL through
 * WatchUrlParser and sends it in a plain-text intent with a cleaned title.
 */
package app.artwork

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.widget.ImageView
import app.library.LocalizedStrings
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.ServerConfigManager
import java.util.LinkedHashSet
import java.util.Locale

object MediaUtils {

    fun loadThumbnail(view: ImageView, url: String?) {
        loadImage(view, url)
    }

    fun timeAgo(value: Long): String {
        val now = System.currentTimeMillis()
        // A zero or negative timestamp is treated as unknown and gives an empty string.
        if (value <= 0L) return ""
        // Future timestamps are clamped to zero, so they read as "Now". Example: a value 5400 s
        // ago gives 5400 / 3600 = 1, so the result is "1 hour ago".
        val diffSec = (now - value).coerceAtLeast(0L) / 1000L

        // Every language other than "en" takes the Arabic branch.
        return if (LocalizedStrings.language == "en") {
            when {
                diffSec < 60L -> "Now"
                diffSec < 3600L -> formatAgo(diffSec / 60, "minute")
                diffSec < 86400L -> formatAgo(diffSec / 3600, "hour")
                // Anything from 24 to 48 hours reads as "Yesterday", so day counts start at 2.
                // Months are 30-day blocks and years are 365-day blocks.
                diffSec < 172800L -> "Yesterday"
                diffSec < 2592000L -> formatAgo(diffSec / 86400, "day")
                diffSec < 31536000L -> formatAgo(diffSec / 2592000, "month")
                else -> formatAgo(diffSec / 31536000, "year")
            }

        } else {
            val rawTime: String = when {
                // "Now" and "Yesterday" return early, so they skip the prefix added at the end.
                diffSec < 60L -> return "الآن"
                diffSec < 3600L -> pluralForm((diffSec / 60).toInt(), "دقيقة", "دقيقتين", "دقائق")
                diffSec < 86400L -> pluralForm((diffSec / 3600).toInt(), "ساعة", "ساعتين", "ساعات")
                diffSec < 172800L -> return "أمس"
                diffSec < 2592000L -> pluralForm((diffSec / 86400).toInt(), "يوم", "يومين", "أيام")
                diffSec < 31536000L -> pluralForm((diffSec / 2592000).toInt(), "شهر", "شهرين", "أشهر")
                else -> pluralForm((diffSec / 31536000).toInt(), "سنة", "سنتين", "سنوات")
            }
            return ("منذ $rawTime")
        }
    }

    /**
     * Examples: 1 gives the singular word alone, 2 gives the dual word alone, 5 gives "5" plus the
     * plural word, and 11 or 0 gives the number plus the singular word.
     */
    fun pluralForm(count: Int, one: String, two: String, few: String): String {
        return when {
            count == 1 -> one
            count == 2 -> two
            count in 3..10 -> "$count $few"
            else -> "$count $one"
        }
    }

    // English relative-time phrase, e.g. "3 hours ago"
    fun formatAgo(count: Long, unit: String): String {
        // Only a count of exactly 1 drops the "s". timeAgo never passes 0, because each unit
        // starts at a full first unit.
        val s = if (count == 1L) "" else "s"
        return "$count $unit$s ago"
    }

    fun isPlaceholderUrl(url: String?): Boolean {
        // Matching is case-insensitive. Null or blank counts as a placeholder.
        val u = url?.trim()?.lowercase(Locale.ROOT) ?: return true
        if (u.isEmpty()) return true
        // Every data: URL and every .svg file counts as a placeholder, so normalizeUrl rejects
        // them even when isDirectMediaUrl would accept them.
        return u.startsWith("data:") || u.contains("blank_photos") || u.contains("questionmark") || u.endsWith(".svg") || u.contains("noimage") || u.contains("no_image") || u.contains("placeholder")
    }

    fun isDirectMediaUrl(url: String?): Boolean {
        val u = url?.trim()?.lowercase(Locale.ROOT)
            ?: return false
        if (u.isEmpty())
            return false

        if (u.startsWith("data:image"))
            return true

        // These extensions are matched anywhere in the lowercased string, not only at the end.
        val badSubstrings = arrayOf(
            ".m3u8", ".mpd", ".mp3", ".aac", ".m4a", ".ogg",
            ".flv", ".ts", ".mp4", ".mkv", ".webm",
            ".rtmp", ".m3u"
        ).toList()
        if (badSubstrings.any { u.contains(it) })
            return false

        // The "http" prefix covers https too. A leading "/" accepts root-relative paths.
        return u.startsWith("http")
                || u.startsWith("/")
    }

    fun loadImage(view: ImageView, url: String?) {
        ImageLoader.load(view, url, 0, 0, callback = {})
    }

    fun preloadImages(context: Context, urls: ArrayList<String?>, width: Int, height: Int) {
        // A width or height of zero or less falls back to 124 x 180 dp. coerceAtLeast keeps the
        // pixel size at 1 or more.
        val safeWidth = width.takeIf { it > 0 } ?: ViewUtils.dpToPx(context, 124f).coerceAtLeast(1)
        val safeHeight = height.takeIf { it > 0 } ?: ViewUtils.dpToPx(context, 180f).coerceAtLeast(1)
        preloadUrls(context, urls, safeWidth, safeHeight, true)
    }

    fun loadImageWithCallback(
        view: ImageView,
        imagePathOrUrl: String?,
        callback: ((Boolean) -> Unit)?): ImageRequest {
        // The loader's request object is handed back to the caller.
        return ImageLoader.load(view, imagePathOrUrl, 0, 0, callback = callback)
    }

    fun loadAnimatedImage(view: ImageView, imagePathOrUrl: String?, onLoaded: () -> Unit) {
        ImageLoader.load(
            view, imagePathOrUrl, 0, 0,
            circleCrop = true,
            placeholderResId = 0,
            callback = { onLoaded() }
        )
    }

    fun shareItem(
        activity: Activity,
        title: String,
        targetType: String?,
        id: String,
        chooserTitle: Int = R.string.share_chooser_title
    ) {
        // An unknown target type or id means no share happens.
        val target = WatchUrlParser.createTarget(targetType ?: return, id, "") ?: return

        // Prefer the public site URL, falling back to the public landing page.
        val publicSiteUrl = ServerConfigManager.getRemoteStringOrDefault("public_website_url", "").ifBlank {
            ServerConfigManager.getRemoteStringOrDefault("public_landing_url", "")
        }
        val browsableUrl = WatchUrlParser.buildWatchUrl(target,
            publicSiteUrl,
            ServerConfigManager.apiConfig.baseUrl(),
        ) ?: return

        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            // Shared links must parse back into a watch target.
            require(WatchUrlParser.parse(browsableUrl) != null)
            // Links are removed from the title, and runs of control or format characters become
            // single spaces. The result is trimmed and cut to 240 characters.
            val subject = title.replace(Regex("(?i)(?:https?://|www\\.)\\S+"), "")
                .replace(Regex("[\\p{Cc}\\p{Cf}]+"), " ")
                .trim().take(240)
            putExtra(
                Intent.EXTRA_TEXT,
                if (subject.isBlank()) browsableUrl
                else "$subject\n$browsableUrl")
        }

        // Failures such as no app able to handle the chooser are swallowed silently.
        runCatching {
            activity.startActivity(Intent.createChooser(sendIntent,
                activity.getString(chooserTitle)))
        }
    }

    fun preloadUrls(
        context: Context,
        imagePathOrUrls: ArrayList<String?>,
        width: Int,
        height: Int,
        animate: Boolean,
    ) {
        // Glide.with on the application context ties the preloads to the app's lifetime rather
        // than to an activity.
        val systemContext = context.applicationContext
        val activityManager = systemContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // Low-RAM devices get 4 preloads and other devices get 8. If the service is unavailable,
        // the lower limit of 4 is used.
        val maxPreloadCount = if (activityManager?.isLowRamDevice ?: true) 4 else 8
        // The set drops duplicate URLs but keeps their input order. The cap counts only unique
        // URLs that passed the filters.
        val cleanUrls = LinkedHashSet<String>()

        for (rawUrl in imagePathOrUrls) {
            val url = rawUrl?.trim().orEmpty()
            if (url.isNotEmpty() && isDirectMediaUrl(url) && !isPlaceholderUrl(url)) cleanUrls += url
            if (cleanUrls.size == maxPreloadCount) break
        }

        for (url in cleanUrls.toList()) {
            // Each preload is wrapped on its own, so one failing URL does not stop the rest.
            runCatching {
                val request = Glide.with(systemContext)
                    .load(TmdbUrlResizer.resizeTmdbUrl(width, height, ServerConfigManager.resolveUrl(url)))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .dontAnimate()
                    .override(width, height)
                (if (animate) request.centerCrop() else request.centerInside()).preload()
            }
        }
    }
}
