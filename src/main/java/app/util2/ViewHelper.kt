/*
 * Defines an abstract helper for views inside a CoordinatorLayout, plus a companion of static
 * utilities that share no state. Subclasses supply the offsets, margins, thresholds, gesture tests
 * and compare-and-set hooks, and inherit empty lifecycle callbacks. The path utilities form a
 * chain: createPath calls parsePathData, which splits SVG-style path data into PathSegment
 * commands and trims each number array with copyOf, then hands the segments to PathSegment.toPath.
 * The URL helpers are built on normalizeUrl: rebaseUrl, isAllowedPath and createRemoteEndpoint all
 * reject a base URL that it rejects. buildExternalBrowserIntent uses isUsableBrowser to filter
 * every activity it resolves.
 */
package app.util2

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.database.Cursor
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.ColorStateListDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.coordinatorlayout.widget.CoordinatorLayout

import kotlin.coroutines.Continuation
import app.collections.ArrayFormatter
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted as interceptedContinuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import app.data.CharUtils
import androidx.emoji2.text.DefaultEmojiCompatConfig
import androidx.emoji2.text.FontRequestEmojiCompatConfig
import app.graphics.PathSegment
import app.home.util.HomeUtils
import app.notifications.RouteUtils
import app.player.support.CoordinatorCallbacks
import app.state.StateDescriptor
import app.state.StateField
import app.state.StateValue
import app.text.TextLayoutParams
import com.google.android.gms.internal.cast.B1_2
import com.google.android.gms.internal.cast.C1_2
import com.google.android.gms.internal.cast.w1_2
import com.garvenix.orgs.data.model.HomeSection
import com.garvenix.orgs.data.remote.ConnectionEndpoints
import kotlin.jvm.internal.Ref.IntRef

import java.net.URI
import java.net.URLDecoder
import java.util.Collections
import java.util.Locale

/**
 * Every subclass must implement all abstract members, while onAttach, onDetach and onReset default
 * to no-ops and isSwipeable defaults to false.
 */
abstract class ViewHelper : CoordinatorCallbacks {
    /**
     * These callbacks are empty, so a subclass overrides only the lifecycle events it needs.
     */
    override fun onAttach() {
    }

    override fun onDetach() {
    }

    /**
     * Swiping stays off unless a subclass returns true.
     */
    open fun isSwipeable() = false

    open fun onReset() {
    }

    abstract fun getMargin(params: ViewGroup.MarginLayoutParams): Int

    abstract fun getMinOffset(): Int

    abstract fun getMaxOffset(): Int

    abstract fun getScrollRange(): Int

    abstract fun getParentHeight(): Int

    abstract fun getViewOffset(view: View): Int

    abstract fun getParentOffset(parent: CoordinatorLayout): Int

    abstract fun getTargetOffset(): Int

    abstract fun isBeyondThreshold(value: Float): Boolean

    abstract fun isTargetView(view: View): Boolean

    abstract fun isSwipeGesture(velocityX: Float, velocityY: Float): Boolean

    abstract fun linkStateValues(value: StateValue, next: StateValue)

    abstract fun notifyStateOnThread(value: StateValue, thread: Thread)

    abstract fun shouldSettle(view: View, velocity: Float): Boolean

    abstract fun prepare()

    abstract fun release()

    abstract fun setMargin(params: ViewGroup.MarginLayoutParams, value: Int)

    abstract fun setMargins(params: ViewGroup.MarginLayoutParams, start: Int, end: Int)

    abstract fun createAnimatorState(owner: C1_2): w1_2

    abstract fun createOffsetState(owner: C1_2): B1_2

    abstract fun getInnerMargin(params: ViewGroup.MarginLayoutParams): Int

    abstract fun linkOffsetStates(state: B1_2, next: B1_2)

    abstract fun getFraction(offset: Int): Float

    abstract fun setOffsetStateThread(state: B1_2, thread: Thread)

    abstract fun compareAndSetAnimatorState(owner: C1_2, expect: w1_2, update: w1_2): Boolean

    abstract fun compareAndSetOwnerValue(owner: C1_2, expect: Any?, update: Any?): Boolean

    abstract fun compareFields(field: StateField, value1: StateDescriptor, value2: StateDescriptor): Boolean

    abstract fun compareAndSetOffsetState(owner: C1_2, expect: B1_2, update: B1_2): Boolean

    abstract fun isEqualValue(field: StateField, value1: Any?, value2: Any?): Boolean

    abstract fun isEqualDescriptor(field: StateField, value1: StateValue, value2: StateValue): Boolean

    /**
     * The companion holds no fields, so every helper can be called without an instance and in any
     * order.
     */
    companion object {
        /**
         * Delegates entirely to HomeUtils.sectionKey.
         */
        fun rowKey(row: HomeSection): String = HomeUtils.sectionKey(row)

        /**
         * The capacity is only a starting estimate: two brackets plus about three characters for
         * each element, and the builder grows past it as needed. For example, array [a, b, c] with
         * start 1 and length 2 gives "[b, c]".
         */
        fun arrayToString(array: Array<Any?>, start: Int, length: Int, formatter: ArrayFormatter): String = buildString(2 + 3 * length) {
            append("[")
            for (i in 0 until length) {
                if (i > 0) append(", ")

                val element = array[start + i]
                // The test is identity (===), not equals, so only the formatter object itself
                // prints the placeholder instead of its own text.
                if (element === formatter) append("(this Collection)")
                else append(element)
            }
            append("]")
        }

        /**
         * Applies the two field resets to every layout, before the text type is checked.
         */
        fun stripSizeSpans(layout: TextLayoutParams) {
            layout.lineSpacing = -Float.MAX_VALUE
            layout.gravity = Int.MIN_VALUE
            val current = layout.text
            // When the text is not Spanned it has no spans to remove, so only the resets above
            // apply.
            if (current !is Spanned) return
            // A Spanned that cannot be edited is copied into a SpannableString, and the copy is
            // stored back into the layout so the span removal below changes the layout's text.
            val spannable = if (current is Spannable) current else SpannableString.valueOf(current)
            layout.text = spannable
            // Every span is fetched whatever its type, but only absolute and relative size spans
            // are removed, so styles such as color stay.
            for (span in spannable.getSpans(0, spannable.length, Any::class.java)) {
                when (span) {
                    is AbsoluteSizeSpan,
                    is RelativeSizeSpan -> spannable.removeSpan(span)
                }
            }
        }

        /**
         * Tries three lookups in turn: the exact name, then the name wrapped in backticks, then,
         * only on API 25 and below and only for a non-empty name, a column whose name ends with
         * the name after a table qualifier. If all three fail it throws IllegalArgumentException
         * instead of returning -1.
         */
        fun getColumnIndexOrThrow(cursor: Cursor, name: String): Int {
            var index = cursor.getColumnIndex(name)
            if (index < 0) {
                // If not found, try the name in backticks.
                index = cursor.getColumnIndex("`$name`")
                if (index < 0) {
                    index = -1
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && name.isNotEmpty()) {
                        // Match column names qualified with a table name, e.g., test.name.
                        val names = cursor.columnNames
                        val suffix = ".$name"  // for `test.name` style
                        val backtickSuffix = ".$name`"  // for "`test`.`last update`" style
                        for (i in names.indices) {
                            val columnName = names[i]
                            // The length check requires at least one character and a dot before
                            // the name. For name "name", the column "test.name" (9 chars, at least
                            // 6) matches the ".name" suffix, while the column "name" itself never
                            // reaches this loop.
                            if (columnName.length >= name.length + 2 &&
                                (columnName.endsWith(suffix) ||
                                        columnName[0] == '`' && columnName.endsWith(backtickSuffix))
                            ) {
                                index = i
                                break
                            }
                        }
                    }
                }
            }
            if (index >= 0) {
                return index
            }
            // The message lists the available columns joined by ", ", and falls back to "unknown"
            // if reading the column names throws.
            val availableColumns = try {
                cursor.columnNames.joinToString(prefix = "", postfix = "")
            } catch (e: Exception) {
                "unknown"
            }
            throw IllegalArgumentException("column '$name' does not exist. Available columns: $availableColumns")
        }

        /**
         * Returns the first positive value of blockId, then id, and only then parses the key. A
         * key must be exactly "block_N" or "ad_N", where N has no leading zero and up to ten
         * digits. For example, "ad_42" gives 42, while "block_9999999999" matches the pattern but
         * overflows Int, so toIntOrNull gives null.
         */
        fun resolveBlockId(row: HomeSection): Int? {
            return row.blockId.takeIf { it > 0 }
                ?: row.id.takeIf { it > 0 }
                ?: Regex("(?:block|ad)_([1-9][0-9]{0,9})")
                    .matchEntire(row.key)
                    ?.groupValues
                    ?.get(1)
                    ?.toIntOrNull()
        }

        /**
         * Two segment arrays count as compatible when they have the same length and, at each
         * index, the same command type and the same number of parameters. The parameter values are
         * not compared, and a null array on either side gives false.
         */
        fun canInterpolate(a: Array<PathSegment>?, b: Array<PathSegment>?): Boolean {
            if (a == null || b == null) {
                return false
            }
            if (a.size != b.size) {
                return false
            }
            for (i in a.indices) {
                if (a[i].type != b[i].type || a[i].params.size != b[i].params.size) {
                    return false
                }
            }
            return true
        }

        /**
         * The third argument is used as an element count, not an end index. The list must have
         * exactly that many elements, and they are compared with equals to the array elements
         * starting at start.
         */
        fun regionMatches(array: Array<Any?>, start: Int, end: Int, list: List<*>): Boolean {
            val length = end

            if (length != list.size) {
                return false
            }
            for (i in 0 until length) {
                if (array[start + i] != list.get(i)) {
                    return false
                }
            }
            return true
        }

        /**
         * Reads a run of ASCII-independent digits (Char.isDigit) after any whitespace and moves
         * pos past them, even when the result is then rejected. No digits gives an empty string
         * and null, with pos left just after the whitespace. A value above 1048576 or too large
         * for Int also gives null, for example "1048577". Signs are never consumed, so the value
         * can never be negative.
         */
        fun readInt(pos: IntRef, s: String): Int? {
            skipWhitespace(pos, s)
            val start = pos.element
            while (pos.element < s.length && s[pos.element].isDigit()) {
                pos.element++
            }

            val raw = s.substring(start, pos.element)
            val value = raw.toIntOrNull()
            return if (value == null || value < 0 || value > 1048576) null else value
        }

        /**
         * Moves the shared IntRef forward in place, so the caller sees the new position after the
         * call.
         */
        fun skipWhitespace(pos: IntRef, s: String) {
            while (pos.element < s.length && CharUtils.isWhitespace(s[pos.element])) {
                pos.element++
            }
        }

        /**
         * Builds a new array of the same size, filled by calling the PathSegment copy constructor
         * on each element.
         */
        fun deepCopy(segments: Array<PathSegment>): Array<PathSegment> = Array(segments.size) { i ->
            PathSegment(segments[i])
        }

        /**
         * Only a failure inside PathSegment.toPath is wrapped with the path text. Exceptions from
         * parsePathData run outside the try and reach the caller as they are.
         */
        fun createPath(path: String): Path = Path().apply {
            val segments = parsePathData(path)
            try {
                PathSegment.toPath(segments, this)
            } catch (e: RuntimeException) {
                throw RuntimeException("Error in parsing $path", e)
            }
        }

        /**
         * Splits the string at each ASCII letter other than e and E, so an exponent letter never
         * starts a new command. For example, "M10,20L5-3z" yields "M10,20", then "L5-3"; the final
         * "z" is left to the check after the loop.
         */
        fun parsePathData(path: String): Array<PathSegment> {
            val segments = mutableListOf<PathSegment>()
            var i = 1
            var start = 0
            val maxLength = path.length
            while (i < maxLength) {
                // Read up till next command
                while (i < maxLength) {
                    val char = path[i]
                    // The scan starts one character past start, so the letter that opened the
                    // current command is not taken as the next one.
                    if ((char in 'A'..'Z' || char in 'a'..'z') && char != 'e' && char != 'E') {
                        break
                    }
                    i++
                }

                // Characters up to and including space are trimmed, so whitespace around a command
                // never affects its first character or its numbers.
                val currentCommand = path.substring(start, i).trim { it <= ' ' }
                if (currentCommand.isNotEmpty()) {
                    val startChar = currentCommand[0]
                    // A close-path command carries no numbers, so any characters after z or Z are
                    // ignored.
                    val floatArray = if (startChar == 'z' || startChar == 'Z') {
                        FloatArray(0)
                    } else {
                        try {
                            // Sized to the command length as an upper bound, because each number
                            // takes at least one character; copyOf trims the array to count
                            // afterwards.
                            val parts = FloatArray(currentCommand.length)
                            var count = 0          // number of parts read so far
                            var currentStart = 1   // skipping the command character
                            val end = currentCommand.length

                            while (currentStart < end) {
                                var currentEnd = currentStart
                                var isPrevExponential = false
                                var seenDot = false
                                var foundSeparator = false
                                var endWithNegOrDot = false
                                // Grows the current token until a separator is found. For "L5-3",
                                // the minus at index 2 ends the token "5" and is kept to start
                                // "-3". In "1e-5" the minus follows an exponent and stays in the
                                // same number. In ".5.5" the second dot splits it into 0.5 and
                                // 0.5.
                                while (currentEnd < currentCommand.length) {
                                    val afterExponential = isPrevExponential
                                    isPrevExponential = false
                                    when (currentCommand[currentEnd]) {
                                        ' ', ',' -> foundSeparator = true

                                        // A minus starts a new part unless it opens the part or follows an exponent
                                        '-' -> if (currentEnd != currentStart && !afterExponential) {
                                            foundSeparator = true
                                            endWithNegOrDot = true
                                        }

                                        // A second dot starts a new part
                                        '.' -> if (!seenDot) {
                                            seenDot = true
                                        } else {
                                            foundSeparator = true
                                            endWithNegOrDot = true
                                        }

                                        'E', 'e' -> isPrevExponential = true
                                    }
                                    if (foundSeparator) {
                                        break
                                    }
                                    currentEnd++
                                }

                                // With consecutive separators such as ",," the token is empty, so
                                // no number is stored and count does not advance.
                                if (currentStart < currentEnd) {
                                    parts[count++] = currentCommand.substring(currentStart, currentEnd).toFloat()
                                }

                                // A minus or a second dot begins the next number, so parsing
                                // resumes on it; any other separator is skipped.
                                if (endWithNegOrDot) {
                                    // The minus or dot belongs to the next part.
                                    currentStart = currentEnd
                                } else {
                                    currentStart = currentEnd + 1
                                }
                            }

                            // Trims the array to the numbers actually read; a command letter with
                            // no numbers gives an empty array.
                            copyOf(parts, count)
                        } catch (e: NumberFormatException) {
                            throw RuntimeException("error in parsing \"$currentCommand\"", e)
                        }
                    }
                    segments.add(PathSegment(currentCommand[0], floatArray))
                }

                // The next command starts at the letter that stopped the scan, and the scan
                // resumes one character after it. After the loop, i - start is 1 only when the
                // last command was a single trailing letter such as the "z" in the example above.
                // A path ending in numbers leaves start equal to the length, so nothing is added.
                start = i
                i++
            }
            // handle edge case where we only have the command.
            if ((i - start == 1) && start < path.length) {
                segments.add(PathSegment(path[start], FloatArray(0)))
            }
            return segments.toTypedArray()
        }

        /**
         * Clears indices from start (inclusive) to end (exclusive); when end is at most start,
         * nothing changes.
         */
        fun fillNulls(arr: Array<Any?>, start: Int, end: Int) {
            for (i in start until end) {
                arr[i] = null
            }
        }

        /**
         * Mode 0 multiplies by the parent height, mode 1 by the parent width, and mode 2 returns
         * the value unchanged; any other mode gives -Float.MAX_VALUE. For example, 0.5 with mode 1
         * and a width of 200 gives 100.
         */
        fun scaleByMode(value: Float, mode: Int, parentWidth: Int, parentHeight: Int): Float {
            // This value is passed straight through, so it is never multiplied.
            if (value == -Float.MAX_VALUE) return -Float.MAX_VALUE
            return when (mode) {
                0 -> value * parentHeight
                1 -> value * parentWidth
                2 -> value
                else -> -Float.MAX_VALUE
            }
        }

        fun ensureSuspendMarker() {
            COROUTINE_SUSPENDED
        }

        /**
         * Invokes this block with [receiver] and a wrapper around [completion].
         */
        fun (suspend Any?.() -> Any?).startSuspending(
            receiver: Any?,
            completion: Continuation<Any?>,
        ): Any? {
            // Runs the block on the caller's thread. It returns either the block's result or
            // COROUTINE_SUSPENDED, which the caller must check for; in the suspended case,
            // completion is resumed later.
            return startCoroutineUninterceptedOrReturn(receiver, completion)
        }

        /**
         * Creates a coroutine from [block] without starting it.
         */
        fun createCoroutine(
            block: suspend Any?.() -> Any?,
            receiver: Any?,
            completion: Continuation<Any?>,
        ): Continuation<Unit> =
            block.createCoroutineUnintercepted(receiver, completion)

        /**
         * Returns null unless both base URLs pass normalizeUrl and url parses. The url must then
         * share the current base's scheme, its host (compared ignoring case) and its port, where a
         * missing port counts as 443, and it must carry no user info or fragment.
         */
        fun rebaseUrl(url: String?, currentBaseUrl: String, newBaseUrl: String): String? {
            if (normalizeUrl(currentBaseUrl) == null || normalizeUrl(newBaseUrl) == null) return null
            val uri = runCatching { URI(url) }.getOrNull() ?: return null
            val oldUri = URI(currentBaseUrl)
            val newUri = URI(newBaseUrl)
            val port = uri.port.takeIf { it != -1 } ?: 443
            val oldPort = oldUri.port.takeIf { it != -1 } ?: 443
            if (uri.scheme != oldUri.scheme
                || !uri.host.equals(oldUri.host, ignoreCase = true)
                || port != oldPort
                || uri.rawUserInfo != null
                || uri.rawFragment != null
            ) return null
            val path = uri.rawPath!!
            // A path under the old base path has that prefix replaced: with old base path "/v1/"
            // and new "/v2/", "/v1/home" becomes "/v2/home". A path outside the old base is kept
            // unchanged only when it starts with "/api/". Any other path makes the function return
            // null.
            val suffix = when {
                path.startsWith(oldUri.rawPath) ->
                    "${newUri.rawPath}${path.removePrefix(oldUri.rawPath)}"
                path.startsWith("/api/") -> "/api/" + path.removePrefix("/api/")
                else -> return null
            }
            // The raw query is carried over unchanged, and the authority comes from the new base.
            val query = uri.rawQuery?.let { "?$it" } ?: ""
            // toASCIIString percent-encodes any non-ASCII characters in the rebuilt URL.
            return URI("${newUri.scheme}://${newUri.rawAuthority}$suffix$query").toASCIIString()
        }

        // Checks the query actions and the path segments below the base URL against fixed lists.
        fun isAllowedPath(path: String?, currentBaseUrl: String): Boolean {
            if (normalizeUrl(currentBaseUrl) == null) return false
            // Rebasing onto the same base checks that the path has the same origin and lies under
            // the base path or under /api/.
            rebaseUrl(path, currentBaseUrl, currentBaseUrl) ?: return false
            val uri = URI(path)
            val uriPath = uri.path
            val basePath = URI(currentBaseUrl).path
            // Segments are taken from the decoded path after the base path prefix is removed and
            // the outer slashes are trimmed.
            val segments = uriPath.removePrefix(basePath).trim('/').split(*charArrayOf())
            // A null query counts as an empty string. Only parts whose decoded name is "action"
            // contribute their decoded value, and a decoding error makes the whole check return
            // false.
            val actions = runCatching {
                uri.rawQuery.orEmpty().split(*charArrayOf())
                    .map { it.split(*charArrayOf(), limit = 2) }
                    .filter { part -> URLDecoder.decode(part[0], "UTF-8") == "action" }
                    .map { part -> URLDecoder.decode(if (1 < part.size) part[1] else "", "UTF-8") }
            }.getOrNull() ?: return false
            // Any action value other than empty, get, list, directory or categories rejects the
            // path.
            if (actions.any { it != "" && it != "get" && it != "list" && it != "directory" && it != "categories" }) {
                return false
            }
            // This decoded path is accepted without the section and verb checks, but only after
            // the action check has passed.
            if (uri.path == "/api/tv_channels.php") return true
            // The first segment is matched case-sensitively against the section list. Every
            // segment is then lowercased with Locale.US and must not be one of the listed verbs,
            // so for example "home/Delete" is rejected.
            return when (segments.firstOrNull()) {
                "home", "serie", "movie", "search", "actor", "football", "match", "role",
                "season", "genre", "channel", "first", "live", "company", "episode", "poster" -> true
                else -> return false
            } && segments.asSequence().none { segment ->
                when (segment.lowercase(Locale.US)) {
                    "create", "update", "delete", "set", "save", "apply", "unlike", "like",
                    "register", "join", "seen", "share", "send", "start", "stop", "view",
                    "add", "remove", "vote", "mark", "download", "login", "leave",
                    "toggle", "subscribe", "unsubscribe", "remind", "clear" -> true
                    else -> false
                }
            }
        }

        // Returns the trimmed URL only if it is a plain https base URL ending in '/'.
        fun normalizeUrl(url: String?): String? {
            // A null url becomes an empty string, which has no https scheme and so yields null.
            val normalized = url?.trim().orEmpty()
            val uri = runCatching { URI(normalized) }.getOrNull() ?: return null
            val port = uri.port
            val host = uri.host
            // Returns the trimmed input string itself, not a rebuilt URL. The checks rule out a
            // port other than none or 443, percent escapes or "//" in the path, and a path still
            // containing "." or ".." segments (normalize would change it). They also rule out a
            // host ending in a dot or longer than 253 characters, any backslash, and a URL without
            // a trailing '/'.
            return normalized.takeIf {
                uri.scheme == "https" &&
                        uri.rawUserInfo == null &&
                        uri.rawQuery == null &&
                        uri.rawFragment == null &&
                        (port == -1 || port == 443) &&
                        host != null &&
                        !host.isBlank() &&
                        it.endsWith('/') &&
                        !uri.rawPath.contains('%') &&
                        uri.normalize().rawPath == uri.rawPath &&
                        !uri.rawPath.contains("//") &&
                        !host.endsWith('.') &&
                        !it.contains('\\') &&
                        host.length <= 253 &&
                        Regex("").matches(host)
            }
        }

        // The backup is dropped when it matches the primary URL or host.
        fun createRemoteEndpoint(primary: String, backup: String?, backupEnabled: Boolean): ConnectionEndpoints {
            // An invalid primary URL throws IllegalArgumentException, but an invalid backup is
            // simply dropped.
            val normalizedPrimary = normalizeUrl(primary)
                ?: throw IllegalArgumentException("Invalid primary connection")
            val normalizedBackup = normalizeUrl(backup)
                ?.takeIf { value ->
                    value != normalizedPrimary &&
                            !URI(value).host.equals(URI(normalizedPrimary).host, ignoreCase = true)
                }
            // Backup use is enabled only when it was requested and a distinct backup survived the
            // checks above.
            return ConnectionEndpoints(normalizedPrimary, normalizedBackup, backupEnabled && normalizedBackup != null)
        }

        /**
         * A ColorDrawable becomes a single-color list. A ColorStateListDrawable is only recognized
         * on API 29 and above, where that class exists, and every other drawable, including null,
         * gives null.
         */
        fun toColorStateList(drawable: Drawable?): ColorStateList? {
            return when {
                drawable is ColorDrawable -> ColorStateList.valueOf(drawable.color)
                Build.VERSION.SDK_INT >= 29 && drawable is ColorStateListDrawable -> drawable.colorStateList
                else -> null
            }
        }

        /**
         * Any exception inside runCatching becomes null. Because runCatching is inline, the return
         * null statements inside it leave this function directly.
         */
        fun buildExternalBrowserIntent(context: Context, url: String): Intent? {
            return runCatching {
                val route = RouteUtils.parseRoute(
                    mapOf(
                        "route_type" to "external",
                        "url" to url,
                    ),
                ) ?: return null
                val pm = context.packageManager
                // Only packages that declare the APP_BROWSER category for MAIN are counted as
                // browsers.
                val browserIntent = Intent("android.intent.action.MAIN").addCategory("android.intent.category.APP_BROWSER")
                // This generic https URI is used only to find activities that can view https
                // links, not to open anything.
                val httpsWebIntent = Intent(
                    "android.intent.action.VIEW",
                    Uri.fromParts("https", "", null),
                ).addCategory("android.intent.category.BROWSABLE")
                val appBrowserPackages = pm.queryIntentActivities(browserIntent, 0)
                    .mapNotNull { resolveInfo -> resolveInfo.activityInfo }
                    .filter { activityInfo -> isUsableBrowser(context, activityInfo) }
                    .map { activityInfo -> activityInfo.packageName }
                    .toSet()
                // A package must both handle https viewing and appear in the APP_BROWSER set.
                // distinct keeps one entry for each package while preserving the order the query
                // returned.
                val browserPackages = pm.queryIntentActivities(httpsWebIntent, PackageManager.MATCH_DEFAULT_ONLY)
                    .mapNotNull { resolveInfo -> resolveInfo.activityInfo }
                    .filter { activityInfo ->
                        isUsableBrowser(context, activityInfo) && appBrowserPackages.contains(activityInfo.packageName)
                    }
                    .map { activityInfo -> activityInfo.packageName }
                    .distinct()
                val baseIntent = Intent(
                    "android.intent.action.VIEW",
                    Uri.parse(route.url),
                ).addCategory("android.intent.category.BROWSABLE")
                // Each package is asked whether it can open the actual route URL, and its first
                // usable activity becomes an explicit component intent. Packages that cannot open
                // the URL are dropped.
                val candidates = browserPackages.mapNotNull { packageName ->
                    pm.queryIntentActivities(
                        Intent(baseIntent).setPackage(packageName),
                        PackageManager.MATCH_DEFAULT_ONLY,
                    )
                        .mapNotNull { resolveInfo -> resolveInfo.activityInfo }
                        .firstOrNull { activityInfo ->
                            isUsableBrowser(context, activityInfo) && activityInfo.packageName == packageName
                        }
                        ?.let { activityInfo ->
                            Intent(baseIntent)
                                .setComponent(ComponentName(activityInfo.packageName, activityInfo.name))
                        }
                }
                if (candidates.isEmpty()) return null

                // The default https handler is only used if it passes isUsableBrowser and is one
                // of the candidates. Otherwise the choice falls to the branches below.
                val defaultBrowser = pm.resolveActivity(
                    httpsWebIntent,
                    PackageManager.MATCH_DEFAULT_ONLY,
                )?.activityInfo?.takeIf { activityInfo -> isUsableBrowser(context, activityInfo) }
                    ?.packageName
                // Preference order: the default browser, then the only candidate, and otherwise a
                // chooser that targets the first candidate and offers the rest as initial intents.
                val browser = candidates.firstOrNull { intent ->
                    intent.component?.packageName == defaultBrowser
                } ?: if (candidates.size == 1) {
                    candidates[0]
                } else {
                    Intent.createChooser(candidates[0], null).putExtra(
                        Intent.EXTRA_INITIAL_INTENTS,
                        candidates.drop(1).toTypedArray(),
                    )
                }
                browser
            }.getOrNull()
        }

        /**
         * Rejects the calling app's own activities, anything not exported, a disabled activity or
         * application, and blank package or class names.
         */
        fun isUsableBrowser(context: Context, info: ActivityInfo?): Boolean =
            info != null &&
                    info.exported &&
                    info.enabled &&
                    info.applicationInfo.enabled &&
                    info.packageName != context.packageName &&
                    !info.packageName.isBlank() &&
                    !info.name.isBlank()

        /**
         * A null drawable gives null. The returned drawable may be a wrapper rather than the one
         * passed in, so callers must use the result.
         */
        fun applyTint(
            drawable: Drawable?,
            list: ColorStateList?,
            mode: PorterDuff.Mode?,
        ): Drawable? {
            if (drawable == null) {
                return null
            }

            // True only below API 23, so the untinted branch mutates the drawable only on those
            // versions.
            val mutable = !(Build.VERSION.SDK_INT >= 23)

            val result: Drawable
            // mutate gives the wrapper its own state, so the tint does not spread to other
            // drawables created from the same resource. The tint mode is set only when one is
            // given.
            if (list != null) {
                result = androidx.core.graphics.drawable.DrawableCompat.wrap(drawable).mutate()
                result.setTintList(list)
                if (mode != null) {
                    result.setTintMode(mode)
                }
            } else {
                if (mutable) {
                    drawable.mutate()
                }
                result = drawable
            }
            return result
        }

        /**
         * The stdlib function is imported under an alias, because a call to intercepted() here
         * would resolve to this extension and recurse.
         */
        fun Continuation<Any?>.intercepted(): Continuation<Any?> =
            interceptedContinuation()

        /**
         * Throws for a negative size, truncates when newSize is smaller, and zero-pads when it is
         * larger. For example, [1, 2, 3] with newSize 2 gives [1, 2], and with newSize 5 gives [1,
         * 2, 3, 0, 0].
         */
        fun copyOf(array: FloatArray, newSize: Int): FloatArray {
            if (newSize < 0) {
                throw IllegalArgumentException()
            }
            val length = array.size
            if (length < 0) {
                throw ArrayIndexOutOfBoundsException()
            }
            val result = FloatArray(newSize)
            System.arraycopy(array, 0, result, 0, minOf(newSize, length))
            return result
        }

        fun createEmojiCompatConfig(context: Context): FontRequestEmojiCompatConfig? {
            // The helper chosen by API level is used only to read the provider package's signing
            // signatures.
            val lookup: DefaultEmojiCompatConfig.DefaultEmojiCompatConfigHelper = if (Build.VERSION.SDK_INT >= 28) {
                DefaultEmojiCompatConfig.DefaultEmojiCompatConfigHelper_API28()
            } else {
                DefaultEmojiCompatConfig.DefaultEmojiCompatConfigHelper()
            }
            val pm = context.packageManager
            CharUtils.checkNotNull(pm, "Package manager required to locate emoji font provider")
            // Only content providers that answer the emoji font action and belong to a
            // system-flagged application are kept, and the first one is used.
            val compatPackages = pm.queryIntentContentProviders(
                Intent("androidx.content.action.LOAD_EMOJI_FONT"),
                0,
            )
                .mapNotNull { resolveInfo -> resolveInfo.providerInfo }
                .filter { providerInfo -> providerInfo.applicationInfo != null }
                .filter { providerInfo -> (providerInfo.applicationInfo!!.flags and ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM }
            val forCompatPkg = compatPackages.firstOrNull()
            val request = forCompatPkg?.let { providerInfo ->
                try {
                    val authority = providerInfo.authority
                    val packageName = providerInfo.packageName
                    // All signatures are passed as byte arrays inside a single certificate set for
                    // the font request.
                    val signatures = lookup.getSigningSignatures(pm, packageName)
                    androidx.core.provider.FontRequest(
                        authority,
                        packageName,
                        "emojicompat-emoji-font",
                        Collections.singletonList(signatures.map { signature -> signature.toByteArray() }),
                    )
                } catch (e: PackageManager.NameNotFoundException) {
                    // If the package disappears between the query and the signature lookup, the
                    // error is logged and no config is built.
                    Log.wtf("emoji2.text.DefaultEmojiConfig", e)
                    null
                }
            }
            // Returns null when no system provider was found or the lookup failed.
            return request?.let { fontRequest ->
                FontRequestEmojiCompatConfig(context, fontRequest)
            }
        }
    }
}
