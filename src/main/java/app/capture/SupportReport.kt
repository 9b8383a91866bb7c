/*
 * Collects the most recent error for each activity and turns it into a capped plain-text support
 * report sent to a support chat. The report also carries screen, content, session, device and
 * connectivity details. recordError files a record under the activity held in currentActivity.
 * buildReport finds the activity behind a Context and reuses that record only while it is fresh
 * and still matches, falling back to a startup failure record. createSupportButton builds the
 * report once, when the button is made, so a click sends the text as it was then. Every free-text
 * value passes through redactSensitive first.
 */
package app.capture

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.diagnostics.ErrorSummarizer
import app.library.LocalizedStrings.getString
import app.library.SessionManager
import app.library.SessionStore
import androidx.core.content.ContextCompat
import app.ui2.isNetworkAvailable
import com.garvenix.orgs.R
import com.garvenix.orgs.GarveNixApp
import com.garvenix.orgs.ui.MainActivity
import com.garvenix.orgs.ui.account.SupportActivity
import com.garvenix.orgs.ui.channel.ChannelActivity
import com.garvenix.orgs.ui.detail.DetailActivity
import com.garvenix.orgs.ui.matches.MatchActivity
import com.garvenix.orgs.ui.player.PlayerActivity
import com.garvenix.orgs.ui.support.StartupErrorActivity
import app.download.HttpStatusException
import androidx.media3.datasource.HttpDataSource
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.WeakHashMap

/** Keeps the last error per screen and builds the support report offered next to visible error messages. */
object SupportReport {
    /**
     * One recorded failure. timestamp is in elapsedRealtime milliseconds and is used only for the
     * one-minute freshness check. generation captures the session generation when the record is
     * built, so a record made before a session change is ignored later.
     */
    internal data class IssueReport(
        val code: String,
        val status: Int,
        val type: String,
        val timestamp: Long,
        val mediaCode: Int = 0,
        val detail: String = "",
        val generation: Long = SessionStore.sessionGeneration,
    )

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Weak keys let a destroyed activity and its record be collected. Every read and write
     * synchronizes on the map itself because WeakHashMap is not thread-safe.
     */
    internal val errorRecords = WeakHashMap<Activity, IssueReport>()

    @Volatile
    var currentActivity: WeakReference<Activity> = WeakReference(null)

    var reported = false
    private const val MAX_REPORT_LENGTH = 3000
    private const val MAX_SUMMARY_LENGTH = 400

    /**
     * Returns the Activity behind a context, or currentActivity when the chain ends in a
     * non-activity such as the application context. It can still return null once that weak
     * reference is cleared.
     */
    fun findActivity(context: Context): Activity? {
        var current: Context? = context
        // Unwrap context wrappers until an Activity is reached or the chain stops.
        while (current is ContextWrapper && current !is Activity) {
            val base = current.baseContext
            // Stops on a wrapper that reports itself as its own base, which would otherwise loop
            // forever.
            if (base === current) break
            current = base
        }
        return current as? Activity ?: currentActivity.get()
    }

    /**
     * Adds the button to the parent of the phrase view, or directly to the container when it is
     * itself a LinearLayout. Nothing is added when the container is not a ViewGroup or neither
     * layout exists.
     */
    fun attachSupportButton(container: View, message: String, screenTitle: String? = null, failure: FailureInfo? = null) {
        val root = container as? ViewGroup ?: return
        // Drops any earlier button inside this container so repeated error displays leave only
        // one.
        root.findViewWithTag<View>("garvenix_telegram_error_support")?.let { oldButton ->
            (oldButton.parent as? ViewGroup)?.removeView(oldButton)
        }
        val phraseTarget = root.findViewById<View>(R.id.phraseTextView)
        val target = (phraseTarget?.parent as? LinearLayout) ?: (root as? LinearLayout) ?: return
        // Also removes a button sitting directly under the activity's content root, which the
        // search above cannot reach when the container is another subtree.
        removeSupportButton(root.context)
        target.addView(
            createSupportButton(root.context, message, screenTitle, failure),
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                // 8 dp converted to pixels, e.g. 16 px at density 2.0.
                topMargin = (8 * root.resources.displayMetrics.density).toInt()
            },
        )
    }

    /**
     * The report is built now, not on click, so it describes the screen and error as they were
     * when the button appeared.
     */
    fun createSupportButton(context: Context, message: String, screenTitle: String? = null, failure: FailureInfo? = null): TextView {
        val report = buildReport(context, message, screenTitle, failure)
        return TextView(context).apply {
            text = context.getString(R.string.error_support_open)
            // attachSupportButton and removeSupportButton find an existing button by this tag.
            tag = "garvenix_telegram_error_support"
            textSize = 13f
            gravity = Gravity.CENTER
            // Sets a 48 dp minimum touch height, while the padding below is in raw pixels.
            minHeight = (48 * resources.displayMetrics.density).toInt()
            setPadding(24, 8, 24, 8)
            setTextColor(ContextCompat.getColor(context, R.color.accent))
            setBackgroundResource(R.drawable.button_grey_corners)
            setOnClickListener {
                openTelegram(context, report)
            }
            isFocusable = true
            isClickable = true
        }
    }

    /**
     * Gathers from the activity behind context: content when it is an Action, its intent ID
     * extras, its recorded error and its screen name.
     */
    fun buildReport(context: Context, visibleMessage: CharSequence, screenTitle: String? = null, failure: FailureInfo? = null): String {
        val sourceActivity = findActivity(context)
        val capture = sourceActivity as? Action
        val capturedContent = capture?.content()
        // runCatching turns any exception from SessionManager into a null state, so the report is
        // still built.
        val state = runCatching { SessionManager.getCurrentState() }.getOrNull()
        // A passed failure is reported as is; otherwise the screen's last recorded error is reused
        // only while it is at most a minute old and still matches the session and the screen.
        val candidate: IssueReport? = if (failure != null) {
            // A code not matching the lowercase dotted pattern becomes application.error, e.g.
            // "Net.Timeout" fails on its capital first letter. status is clamped, so -1 becomes 0
            // and 700 becomes 599.
            IssueReport(
                code = failure.code?.takeIf { it.matches(Regex("[a-z][a-z0-9_.]{0,79}")) } ?: "application.error",
                status = failure.status.coerceIn(0, 599),
                type = "",
                timestamp = SystemClock.elapsedRealtime(),
                detail = redactSensitive(failure.detail),
            )
        } else if (sourceActivity != null) {
            synchronized(errorRecords) { errorRecords[sourceActivity] }?.let { record ->
                val age = SystemClock.elapsedRealtime() - record.timestamp
                // A record 90 seconds old, or with a negative age, is dropped. ads. codes are
                // never reused, and account. codes are reused only when the visible message equals
                // the current session state message.
                if (age in 0L..60_000L &&
                    record.generation == SessionStore.sessionGeneration &&
                    (screenTitle == null || screenTitle == screenTitle(context)) &&
                    !record.code.startsWith("ads.") &&
                    (!record.code.startsWith("account.") || visibleMessage.toString() == SessionManager.getCurrentStateMessage())
                ) {
                    record
                } else {
                    null
                }
            }
        } else null
        val startupActivity = sourceActivity as? StartupErrorActivity
        // Without a usable record, a StartupErrorActivity yields a runtime.startup issue whose
        // type is the first 180 characters of its redacted failure extra.
        val issue = candidate ?: startupActivity?.let {
            IssueReport(
                "runtime.startup",
                0,
                redactSensitive(it.intent.getStringExtra("failure").orEmpty()).take(180),
                SystemClock.elapsedRealtime(),
            )
        }
        // Keeps the session reason only if it is 1 to 80 lowercase letters, digits, underscores or
        // dots, and otherwise makes it empty. It is printed only for account. codes.
        val reason = state?.reason
            ?.takeIf { it.matches(Regex("[a-z0-9_.]{1,80}")) }
            ?.orEmpty()
            .orEmpty()
        // A message that is blank after redaction is replaced by the session state message, or by
        // a fixed unavailable text if reading that throws.
        val visible = redactSensitive(visibleMessage).ifBlank {
            runCatching { SessionManager.getCurrentStateMessage() }
                .getOrDefault(getString(R.string.error_support_message_unavailable))
        }
        // Uses UTC wall-clock time with a fixed US locale, so digits and format do not change with
        // the device language.
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())
        // Only the first 12 characters of the hash go into the report, and the line is omitted
        // when there is no hash.
        val installationId = SessionStore.publicKeyHash?.take(12)

        val text = StringBuilder()
        text.append(getString(R.string.error_support_request_title))
        text.append(
            getString(
                R.string.error_support_visible_message,
                screenTitle?.let { redactSensitive(it) } ?: screenTitle(context),
                visible,
            ),
        )

        // appendField skips blank values and redacts the rest, so only filled-in content fields
        // appear.
        if (capturedContent != null) {
            text.appendField(getString(R.string.error_support_field_title), capturedContent.title)
            text.appendField(getString(R.string.error_support_field_kind), capturedContent.kind)
            text.appendField(getString(R.string.error_support_field_episode), capturedContent.episode)
            text.appendField(getString(R.string.error_support_field_content_id), capturedContent.contentId)
            text.appendField(getString(R.string.error_support_field_source), capturedContent.source)
            text.appendField(getString(R.string.error_support_field_player_stage), capturedContent.stage)
        }

        // A non-blank selectedId from the captured content wins. Otherwise the four ID extras of
        // the activity intent are used, with missing ones becoming empty strings.
        val idValues = capturedContent?.selectedId
            ?.takeIf { it.isNotBlank() }
            ?.let { listOf(it) }
            ?: sourceActivity?.let { activity ->
                listOf("channel_id", "radio_id", "post_id", "match_id")
                    .map { key -> activity.intent.getStringExtra(key).orEmpty() }
            }.orEmpty()
        // Writes only IDs of 1 to 120 letters, digits, underscores, colons or hyphens, so empty
        // extras never print. IDs containing a run of 48 or more hex digits are left out.
        idValues.forEach { value ->
            if (value.matches(Regex("[A-Za-z0-9_:-]{1,120}")) &&
                !value.contains(Regex("[a-fA-F0-9]{48,}"))
            ) {
                text.append(getString(R.string.error_support_field_selected_content, value))
            }
        }
        issue?.let {
            text.append(getString(R.string.error_support_field_error_code, it.code))
            // A zero status and a blank type mean unknown, so they are omitted.
            if (it.status > 0) text.append(getString(R.string.error_support_field_http_status, it.status))
            if (it.type.isNotBlank()) text.append(getString(R.string.error_support_field_error_type, it.type))
        }
        issue?.takeIf { it.mediaCode > 0 }?.let {
            text.append(getString(R.string.error_support_field_media_error, it.mediaCode))
        }
        issue?.takeIf { it.detail.isNotBlank() }?.let {
            // Detail is redacted here because records stored by recordError keep the unredacted
            // summary.
            text.append(getString(R.string.error_support_field_technical_summary, redactSensitive(it.detail)))
        }
        if (reason.isNotBlank() && issue?.code?.startsWith("account.") == true) {
            text.append(getString(R.string.error_support_field_account_reason, reason))
        }
        text.append(getString(R.string.error_support_field_app_version, "5.84", 161))
        text.append(
            getString(
                R.string.error_support_field_device,
                Build.MANUFACTURER,
                Build.MODEL,
                Build.VERSION.RELEASE,
                Build.VERSION.SDK_INT,
            ),
        )
        text.append(
            getString(
                R.string.error_support_field_connectivity,
                if (isNetworkAvailable(context)) getString(R.string.error_support_connected) else getString(R.string.error_support_disconnected),
            ),
        )
        installationId?.let { text.append(getString(R.string.error_support_field_installation, it)) }
        text.append(getString(R.string.error_support_field_timestamp, timestamp))

        // The whole report is capped at MAX_REPORT_LENGTH characters, so a long report can lose
        // its trailing fields such as the timestamp.
        return text.toString().take(MAX_REPORT_LENGTH)
    }

    private fun StringBuilder.appendField(label: String, value: String) {
        if (value.isNotBlank()) append("$label: ${redactSensitive(value)}\n")
    }

    /**
     * Removes a button only when it is a direct child of android.R.id.content. Buttons nested
     * deeper are left to the tag search in attachSupportButton.
     */
    private fun removeSupportButton(context: Context) {
        val contentRoot = findActivity(context)
            ?.findViewById<ViewGroup>(android.R.id.content) ?: return
        val oldButton = contentRoot.findViewWithTag<View>("garvenix_telegram_error_support")
        if (oldButton?.parent == contentRoot) contentRoot.removeView(oldButton)
    }

    /**
     * Maps known activity types to fixed screen names. Other activities use their redacted title,
     * or an unknown-screen text when that is blank.
     */
    private fun screenTitle(context: Context): String {
        val activity = findActivity(context)
        return when (activity) {
            is StartupErrorActivity -> getString(R.string.error_support_screen_startup)
            is MainActivity -> {
                // The home name is used until the binding exists.
                val binding = activity.binding ?: return getString(R.string.error_support_screen_home)
                listOf(
                    getString(R.string.error_support_screen_home),
                    getString(R.string.error_support_screen_search),
                    getString(R.string.error_support_screen_tab_channels),
                    getString(R.string.error_support_screen_tab_matches),
                    getString(R.string.error_support_screen_favorites),
                    getString(R.string.error_support_screen_settings),
                ).getOrElse(binding.viewPager.currentItem.takeIf { it >= 0 } ?: 0) {
                    getString(R.string.error_support_screen_home)
                }
            }
            is DetailActivity -> getString(R.string.error_support_screen_details)
            is PlayerActivity -> getString(R.string.error_support_screen_player)
            is ChannelActivity -> getString(R.string.error_support_screen_channels)
            is MatchActivity -> getString(R.string.error_support_screen_matches)
            is SupportActivity -> getString(R.string.error_support_screen_account)
            else -> activity?.title?.toString()?.takeIf { it.isNotBlank() }?.let { redactSensitive(it) }
                ?: getString(R.string.error_support_screen_unknown)
        }
    }

    /**
     * Tries the Telegram app scheme first and the t.me web link second. any stops at the first
     * startActivity that does not throw, so false means neither could be opened, for example with
     * no handler installed.
     */
    fun openTelegram(context: Context, message: String): Boolean {
        val appUri = Uri.Builder()
            .scheme("tg")
            .authority("resolve")
            .appendQueryParameter("domain", "examplesupport")
            .appendQueryParameter("text", message)
            .build()
        val webUri = Uri.Builder()
            .scheme("https")
            .authority("t.me")
            .appendPath("examplesupport")
            .appendQueryParameter("text", message)
            .build()
        return listOf(appUri, webUri).any { uri ->
            runCatching {
                // FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity context.
                context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }.isSuccess
        }
    }

    /**
     * Files the error under currentActivity only and discards it when there is none. A later call
     * replaces the earlier record for that activity.
     */
    fun recordError(code: String?, status: Int = 0, type: String = "", error: Throwable? = null) {
        val activity = currentActivity.get() ?: return
        val errorCode = code?.takeIf { it.matches(Regex("[a-z][a-z0-9_.]{0,79}")) } ?: "application.error"
        // A type that fails the pattern is dropped, and the throwable's class name is stored in
        // its place.
        val errorType = type.takeIf { it.matches(Regex("[A-Za-z0-9_.$]{1,180}")) }.orEmpty()
        // A non-positive status becomes 0, so the cause chain below may supply one.
        var finalStatus = status.takeIf { it > 0 }?.let { it.coerceIn(0, 599) } ?: 0
        var cursor = error
        var mediaCode = 0
        // Looks through at most eight causes for an HTTP status and a media error code.
        repeat(8) {
            val current = cursor ?: return@repeat
            // An explicit status wins. Otherwise the first HttpStatusException in the chain supplies
            // one clamped to 100..599, e.g. 42 becomes 100.
            if (finalStatus == 0) (current as? HttpStatusException)?.statusCode?.let {
                finalStatus = it.coerceIn(100, 599)
            }
            // mediaCode takes the first InvalidResponseCodeException response code unchanged.
            if (mediaCode == 0) (current as? HttpDataSource.InvalidResponseCodeException)?.responseCode?.let { mediaCode = it }
            // A cause that is its own throwable ends the walk, and longer cycles are bounded by
            // the eight-step limit.
            cursor = current.cause?.takeIf { it !== current }
        }
        // Joins the top message and each cause message with " | ", dropping blanks and repeats,
        // e.g. timeout, timeout, reset becomes "timeout | reset".
        val detail = ErrorSummarizer.summarize(error).let { summary ->
            (listOf(summary.message) + summary.causes.map { it.message })
                .filter { it.isNotBlank() }
                .distinct()
                .joinToString(" | ")
        }
        synchronized(errorRecords) {
            errorRecords[activity] = IssueReport(
                errorCode,
                finalStatus,
                errorType.ifBlank { error?.javaClass?.name.orEmpty() },
                SystemClock.elapsedRealtime(),
                mediaCode,
                detail,
            )
        }
    }

    /**
     * Replaces the activity with StartupErrorActivity, passing the application's startup failure.
     * Returns false when there is no failure or the activity is already that screen.
     */
    fun openStartupError(activity: Activity): Boolean {
        val failure = (activity.application as? GarveNixApp)?.startupFailure ?: return false
        if (activity is StartupErrorActivity) return false
        activity.startActivity(
            Intent(activity, StartupErrorActivity::class.java)
                .putExtra("failure", failure),
        )
        activity.finish()
        return true
    }

    /** Masks links, long hex tokens, key pairs, e-mail addresses and control characters. */
    private fun redactSensitive(value: CharSequence): String {
        // Trims to 2000 characters before matching to bound regex work, and to MAX_SUMMARY_LENGTH
        // after the replacements, so each value is at most 400 characters. Newlines survive, while
        // other control characters become spaces.
        return value.toString()
            .take(2_000)
            .replace(Regex("""(?:https?|content|file)://\S+""", RegexOption.IGNORE_CASE), "[رابط]")
            .replace(Regex("""(?i)\b[a-f0-9]{48,160}\b"""), "[محذوف]")
            .replace(Regex("[A-Za-z0-9_-]{40,}:[A-Za-z0-9_-]{40,}"), "[محذوف]")
            .replace(Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}"), "[بريد محذوف]")
            .replace(Regex("[\\p{Cntrl}&&[^\\n]]"), " ")
            .take(MAX_SUMMARY_LENGTH)
    }

}
