/*
 * Shared helpers for the home screen and a few framework integrations. The section functions form
 * one pipeline: refreshSections and mergeSections decide which HomeSection rows to keep, fill the
 * gaps with placeholders from createPendingSection, and pass the result to
 * filterSectionsByManifest, which removes duplicates by sectionKey and orders what is left.
 * showChoiceDialog builds the update dialog from the shared UpdateGate state and keeps it in step
 * through a listener that it registers. The remaining functions are standalone conversions, tint
 * helpers and WorkManager and Credential Manager adapters, and none of them keeps state of its
 * own.
 */
package app.home.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.core.view.ViewCompat
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.credentials.exceptions.GetCredentialCustomException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.domerrors.AbortError
import androidx.credentials.exceptions.domerrors.ConstraintError
import androidx.credentials.exceptions.domerrors.DataCloneError
import androidx.credentials.exceptions.domerrors.DataError
import androidx.credentials.exceptions.domerrors.EncodingError
import androidx.credentials.exceptions.domerrors.HierarchyRequestError
import androidx.credentials.exceptions.domerrors.InUseAttributeError
import androidx.credentials.exceptions.domerrors.InvalidCharacterError
import androidx.credentials.exceptions.domerrors.InvalidModificationError
import androidx.credentials.exceptions.domerrors.InvalidNodeTypeError
import androidx.credentials.exceptions.domerrors.InvalidStateError
import androidx.credentials.exceptions.domerrors.NamespaceError
import androidx.credentials.exceptions.domerrors.NetworkError
import androidx.credentials.exceptions.domerrors.NoModificationAllowedError
import androidx.credentials.exceptions.domerrors.NotAllowedError
import androidx.credentials.exceptions.domerrors.NotFoundError
import androidx.credentials.exceptions.domerrors.NotReadableError
import androidx.credentials.exceptions.domerrors.NotSupportedError
import androidx.credentials.exceptions.domerrors.OperationError
import androidx.credentials.exceptions.domerrors.OptOutError
import androidx.credentials.exceptions.domerrors.QuotaExceededError
import androidx.credentials.exceptions.domerrors.ReadOnlyError
import androidx.credentials.exceptions.domerrors.SecurityError
import androidx.credentials.exceptions.domerrors.SyntaxError
import androidx.credentials.exceptions.domerrors.TimeoutError
import androidx.credentials.exceptions.domerrors.TransactionInactiveError
import androidx.credentials.exceptions.domerrors.UnknownError
import androidx.credentials.exceptions.domerrors.VersionError
import androidx.credentials.exceptions.domerrors.WrongDocumentError
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException
import androidx.room.RoomSQLiteQuery
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.impl.WorkContinuationImpl
import androidx.work.impl.WorkDatabase
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.workers.ConstraintTrackingWorker
import app.ban.DialogDismissClick
import app.comments.CommentClickHandler
import app.update.ContinuationCallback
import app.diagnostics.SwitchTask
import app.home.ClickDispatcher
import app.home.SectionOrderComparator
import app.library.ActionButton
import app.library.LocalizedStrings
import app.library.UpdateGate
import ui.filter.DismissHandler
import app.ui2.UiUtils
import app.util.CancelRequest
import okhttp3.Call as DataSource
import com.google.android.material.internal.CheckableImageButton
import com.google.android.material.textfield.TextInputLayout
import com.garvenix.orgs.data.model.HomeBlockHeader
import com.garvenix.orgs.data.model.HomeLayoutManifest
import com.garvenix.orgs.data.model.HomeSection
import com.garvenix.orgs.data.model.Poster
import java.io.Serializable
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.suspendCancellableCoroutine
import com.garvenix.orgs.R

object HomeUtils {

/**
 * Appends one element the way a join operation would. A supplied transform always wins. Otherwise
 * CharSequence and null are appended directly, a Char uses the char overload so it is not turned
 * into its code number, and anything else goes through toString.
 */
fun appendElement(
    builder: StringBuilder,
    element: Any?,
    transform: ((Any?) -> CharSequence)?,
) {
    if (transform != null) {
        builder.append(transform(element))
    } else if (element == null || element is CharSequence) {
        // The cast to nullable CharSequence makes a null element resolve to the CharSequence
        // overload, so the builder appends the text "null".
        builder.append(element as CharSequence?)
    } else if (element is Char) {
        builder.append(element)
    } else {
        builder.append(element.toString())
    }
}

fun applyEndIconTint(
    textInputLayout: TextInputLayout,
    iconView: CheckableImageButton,
    colorStateList: ColorStateList?,
    tintMode: PorterDuff.Mode?,
) {
    // The local is reassigned to the wrapped drawable, so the identity check at the end can tell
    // whether the view needs the new instance.
    var value = iconView.drawable

    if (value != null) {
        // mutate gives this icon its own drawable state, so the tint does not spread to other
        // users of the same resource.
        value = DrawableCompat.wrap(value).mutate()

        if (colorStateList != null && colorStateList.isStateful) {
            // Merge the layout's state with the icon's own state before resolving the color.
            val stateSet = textInputLayout.drawableState
            val iconState = iconView.drawableState
            // Layout states come first and icon states are appended. For example, 3 layout states
            // and 2 icon states give a 5-entry array. The stateful list is then reduced to one
            // fixed color, because the icon's own state set would not include the layout's states.
            val concatenatedStates = stateSet.copyOf(stateSet.size + iconState.size)
            System.arraycopy(iconState, 0, concatenatedStates, stateSet.size, iconState.size)

            value.setTintList(
                ColorStateList.valueOf(
                    colorStateList.getColorForState(concatenatedStates, colorStateList.defaultColor),
                ),
            )
        } else {
            // A stateless or null list is applied as it is. A null list clears any tint set
            // earlier.
            value.setTintList(colorStateList)
        }

        if (tintMode != null) {
            value.setTintMode(tintMode)
        }
    }

    // The image is replaced only when the wrapped drawable is a different instance, which avoids a
    // needless invalidation when wrap returned the same object.
    if (iconView.drawable != value) {
        iconView.setImageDrawable(value)
    }
}

/**
 * Rejects an enqueue that would push the number of active content-URI-triggered workers over
 * Configuration.contentUriTriggerWorkersLimit. It throws IllegalArgumentException and otherwise
 * returns without side effects. The check is skipped entirely below API 24.
 */
fun checkContentUriWorkLimit(
    workDatabase: WorkDatabase,
    configuration: Configuration,
    workContinuation: WorkContinuationImpl,
) {
    var scheduledCount = 0
    if (Build.VERSION.SDK_INT < 24) {
        return
    }

    val queue: MutableList<WorkContinuationImpl> = mutableListOf(workContinuation)
    var newWorkCount = 0

    // The queue starts with the single continuation and each continuation's parents are added to
    // it, so the work lists of the whole chain are counted.
    while (queue.isNotEmpty()) {
        val current = queue.removeLast()
        val work = current.work
        newWorkCount += work.count { it.workSpec.constraints.hasContentUriTriggers() }
        current.parents?.let { queue.addAll(it) }
    }

    // With no triggered work in this enqueue there is nothing to check, so the database is never
    // queried.
    if (newWorkCount == 0) {
        return
    }

    // The query counts stored specs that have content URI triggers and a state outside the listed
    // codes. It takes no bind arguments, hence the 0.
    val query = RoomSQLiteQuery.acquire(
        "Select COUNT(*) FROM workspec WHERE LENGTH(content_uri_triggers)<>0 AND state NOT IN (2, 3, 5)",
        0,
    )
    workDatabase.assertNotSuspendingTransaction()
    val cursor = workDatabase.query(query, null)
    try {
        if (cursor.moveToFirst()) {
            scheduledCount = cursor.getInt(0)
        }
    } finally {
        cursor.close()
        query.release()
    }

    val maxCount = configuration.contentUriTriggerWorkersLimit

    // Worked example: with a limit of 8, 6 already enqueued and 3 new, 9 is greater than 8, so the
    // call throws. With 5 already enqueued the total is exactly 8 and passes.
    if (scheduledCount + newWorkCount > maxCount) {
        throw IllegalArgumentException(
            "Too many workers with contentUriTriggers are enqueued:\n" +
                "contentUriTrigger workers limit: $maxCount;\n" +
                "already enqueued count: $scheduledCount;\n" +
                "current enqueue operation count: $newWorkCount.\n" +
                "To address this issue you can: \n" +
                "1. enqueue less workers or batch some of workers " +
                "with content uri triggers together;\n" +
                "2. increase limit via Configuration.Builder.setContentUriTriggerWorkersLimit;\n" +
                "Please beware that workers with content uri triggers immediately occupy slots in " +
                "JobScheduler so no updates to content uris are missed.",
        )
    }
}

/**
 * Maps a stored ordinal to a scale type. Ordinal 4 and every value outside 0 to 6 fall through to
 * CENTER.
 */
fun toScaleType(ordinal: Int): ImageView.ScaleType =
    when (ordinal) {
        0 -> ImageView.ScaleType.FIT_XY
        1 -> ImageView.ScaleType.FIT_START
        2 -> ImageView.ScaleType.FIT_CENTER
        3 -> ImageView.ScaleType.FIT_END
        5 -> ImageView.ScaleType.CENTER_CROP
        6 -> ImageView.ScaleType.CENTER_INSIDE
        else -> ImageView.ScaleType.CENTER
    }

/**
 * An IntArray is widened element by element into a new LongArray, a LongArray is returned as the
 * same instance, and every other value, including null, yields null.
 */
fun toLongArray(serializable: Serializable?): LongArray? =
    when (serializable) {
        is IntArray -> LongArray(serializable.size) { serializable[it].toLong() }
        is LongArray -> serializable
        else -> null
    }

/**
 * Turns a type string from a credential response into an exception. Strings made of the DOM
 * exception prefix, a slash and a known error type become a GetPublicKeyCredentialDomException
 * carrying that error and the message. Any other string ends up as a GetCredentialCustomException
 * that keeps the original type and message.
 */
fun toCredentialException(
    type: String,
    message: String?,
): GetCredentialException {
    return run {
        // Each DOM error type builds its exception through the public constructor.

        when (type) {
            "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_ABORT_ERROR" ->
                GetPublicKeyCredentialDomException(AbortError(), message)
            "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_CONSTRAINT_ERROR" ->
                GetPublicKeyCredentialDomException(ConstraintError(), message)
            "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_DATA_CLONE_ERROR" ->
                GetPublicKeyCredentialDomException(DataCloneError(), message)
            "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_DATA_ERROR" ->
                GetPublicKeyCredentialDomException(DataError(), message)
            "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_ENCODING_ERROR" ->
                GetPublicKeyCredentialDomException(EncodingError(), message)
            "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_HIERARCHY_REQUEST_ERROR" ->
                GetPublicKeyCredentialDomException(HierarchyRequestError(), message)
            "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_IN_USE_ATTRIBUTE_ERROR" ->
                GetPublicKeyCredentialDomException(InUseAttributeError(), message)
            "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_CHARACTER_ERROR" ->
                GetPublicKeyCredentialDomException(InvalidCharacterError(), message)
            "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_MODIFICATION_ERROR" ->
                GetPublicKeyCredentialDomException(InvalidModificationError(), message)
            "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_NODE_TYPE_ERROR" ->
                GetPublicKeyCredentialDomException(InvalidNodeTypeError(), message)
            "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_STATE_ERROR" ->
                GetPublicKeyCredentialDomException(InvalidStateError(), message)
            "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NAMESPACE_ERROR" ->
                GetPublicKeyCredentialDomException(NamespaceError(), message)
            "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NETWORK_ERROR" ->
                GetPublicKeyCredentialDomException(NetworkError(), message)
            "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NO_MODIFICATION_ALLOWED_ERROR" ->
                GetPublicKeyCredentialDomException(NoModificationAllowedError(), message)
            "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_ALLOWED_ERROR" ->
                GetPublicKeyCredentialDomException(NotAllowedError(), message)
            "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_FOUND_ERROR" ->
                GetPublicKeyCredentialDomException(NotFoundError(), message)
            "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_READABLE_ERROR" ->
                GetPublicKeyCredentialDomException(NotReadableError(), message)
            "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_SUPPORTED_ERROR" ->
                GetPublicKeyCredentialDomException(NotSupportedError(), message)
            "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_OPERATION_ERROR" ->
                GetPublicKeyCredentialDomException(OperationError(), message)
            "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_OPT_OUT_ERROR" ->
                GetPublicKeyCredentialDomException(OptOutError(), message)
            "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_QUOTA_EXCEEDED_ERROR" ->
                GetPublicKeyCredentialDomException(QuotaExceededError(), message)
            "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_READ_ONLY_ERROR" ->
                GetPublicKeyCredentialDomException(ReadOnlyError(), message)
            "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_SECURITY_ERROR" ->
                GetPublicKeyCredentialDomException(SecurityError(), message)
            "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_SYNTAX_ERROR" ->
                GetPublicKeyCredentialDomException(SyntaxError(), message)
            "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_TIMEOUT_ERROR" ->
                GetPublicKeyCredentialDomException(TimeoutError(), message)
            "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_TRANSACTION_INACTIVE_ERROR" ->
                GetPublicKeyCredentialDomException(TransactionInactiveError(), message)
            "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_UNKNOWN_ERROR" ->
                GetPublicKeyCredentialDomException(UnknownError(), message)
            "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_VERSION_ERROR" ->
                GetPublicKeyCredentialDomException(VersionError(), message)
            "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_WRONG_DOCUMENT_ERROR" ->
                GetPublicKeyCredentialDomException(WrongDocumentError(), message)
            // Any other type keeps its type and message in a custom exception.
            else -> GetCredentialCustomException(type, message)
        }
    }
}

/**
 * Folds the high 32 bits into the low 32 to build an Int hash. For example, a value with bit 32
 * and bit 0 set gives 1 xor 1, which is 0.
 */
fun hashLong(value: Long): Int =
    (value xor (value ushr 32)).toInt()

/**
 * Builds a new HomeSection that keeps only the identity and configuration fields copied below.
 * Every other field keeps what a new HomeSection holds. The copy is marked as loading so its items
 * are fetched again.
 */
fun clearCache(row: HomeSection): HomeSection {
    val t = HomeSection()
    t.id = row.id
    t.blockId = row.blockId
    t.key = row.key
    t.title = row.title
    t.titleEn = row.titleEn
    t.viewType = row.viewType
    t.posterSize = row.posterSize
    t.itemsType = row.itemsType
    t.moreGenre = row.moreGenre
    t.showAll = row.showAll
    t.ranked = row.ranked
    t.icon = row.icon
    t.queryType = row.queryType
    t.catalogOrder = row.catalogOrder
    t.refreshIntervalSeconds = row.refreshIntervalSeconds
    t.countryCode = row.countryCode
    t.channelMode = row.channelMode
    t.blockConfigRevision = row.blockConfigRevision
    t.loadingItems = true
    return t
}

/**
 * True only when every bit of p is set in the event source. A mask with several bits therefore
 * needs all of them.
 */
fun hasSource(event: MotionEvent, p: Int): Boolean =
    (event.source and p) == p

/**
 * Builds the identity string that filterSectionsByManifest uses to drop duplicates. For example,
 * blockId 7 with a blank key, title "Top" and itemsType "movie" gives "b:7|t:Top|movie". A blockId
 * of 0 or less adds no prefix, so the key or title form stands alone.
 */
fun sectionKey(row: HomeSection): String {
    val prefix = if (row.blockId > 0) "b:${row.blockId}|" else ""
    val key = row.key

    return prefix + (if (key.isBlank()) "t:${row.title}|${row.itemsType}" else key)
}

fun classifyPosterType(poster: Poster): String {
    // Lowercasing with Locale.US keeps the matches independent of the device locale. Without it,
    // some locales would change how the Latin letters are cased.
    val type = poster.type.trim().lowercase(Locale.US)
    val text = (poster.label + " " + poster.sublabel).trim().lowercase(Locale.US)

    // Order matters: anime is tested first, so a type containing both "anime" and "series" is
    // classified as "anime". If nothing matches, the result is an empty string.
    return when {
        type.contains("anime") ||
            text.contains("أنمي") ||
            text.contains("انمي") -> {
            "anime"
        }
        type.contains("serie") ||
            type.contains("series") ||
            text.contains("مسلسل") -> {
            "serie"
        }
        type.contains("movie") ||
            type.contains("film") ||
            text.contains("فيلم") -> {
            "movie"
        }
        else -> {
            ""
        }
    }
}

// Drops duplicate sections and sections of unknown blocks, then orders them by block offset.
fun filterSectionsByManifest(sections: List<HomeSection>, manifest: HomeLayoutManifest): List<HomeSection> {
    // Block id to offset. Only sections whose block appears in the manifest get through the filter
    // below.
    val offsets = manifest.blocks.associate { it.id to it.offset }

    // distinctBy keeps the first section for each sectionKey key, so callers control which duplicate
    // survives by the order of the list they pass in.
    return sections
        .distinctBy { sectionKey(it) }
        .filter { offsets.containsKey(it.blockId) }
        .sortedWith(SectionOrderComparator(LinkedHashMap(offsets), 0))
}

/**
 * Merges one freshly loaded page of sections into the current list. Sections of blocks outside the
 * page are kept from old, the page's blocks take their fresh sections, and page blocks with no
 * fresh section get a placeholder.
 */
fun mergeSections(
    old: List<HomeSection>,
    fresh: List<HomeSection>,
    startOffset: Int,
    manifest: HomeLayoutManifest,
): List<HomeSection> {
    // Blocks of the page being merged: three offsets starting at startOffset.
    val pageBlocks = manifest.blocks.filter {
        val offset = it.offset
        // For example, a startOffset of 6 selects the blocks at offsets 6, 7 and 8.
        startOffset <= offset && offset < startOffset + 3
    }
    val pageIds = pageBlocks.map { it.id }.toSet()
    val headersById = pageBlocks.associateBy { it.id }

    val loaded = fresh.filter { pageIds.contains(it.blockId) }
    for (section in loaded) {
        // getValue cannot fail here, because loaded holds only sections whose blockId is in
        // pageIds.
        val header = headersById.getValue(section.blockId)
        section.blockConfigRevision = header.configRevision
        // Only a TV-mode channels section that arrived with no channels stays in the loading
        // state. Every other fresh section is marked as loaded.
        section.loadingItems = section.itemsType == "channels" &&
            section.channelMode == "tv" &&
            section.channels.isEmpty()
        section.queryType = header.queryType
        section.catalogOrder = header.catalogOrder
        section.refreshIntervalSeconds = header.refreshIntervalSeconds
        // Icon and country code are taken from the header only when the fresh section leaves them
        // blank. The values the server sent win.
        if (section.icon.isBlank()) {
            section.icon = header.icon
        }
        if (section.countryCode.isBlank()) {
            section.countryCode = header.countryCode
        }
        // The English title is borrowed only when the section still shows the header's own title,
        // so a renamed section never gets a mismatched translation.
        if (section.titleEn.isBlank() && section.title == header.title) {
            section.titleEn = header.titleEn
        }
    }

    val loadedIds = loaded.map { it.blockId }.toSet()
    val pending = pageBlocks
        .filter { !loadedIds.contains(it.id) }
        .map { createPendingSection(it, false) }
    // Old sections of the page's blocks are dropped, so fresh data or placeholders fully replace
    // them.
    val kept = old.filter { !pageIds.contains(it.blockId) }

    // The order kept, loaded, pending decides which section survives a duplicate key in the
    // filter.
    return filterSectionsByManifest(kept + loaded + pending, manifest)
}

/**
 * Returns epoch milliseconds for a strict UTC timestamp of the exact shape the regex checks, and 0
 * for anything else. The regex rejects wrong shapes before any parsing is tried.
 */
fun parseIsoTimestamp(value: String): Long {
    if (!Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}Z").matches(value)) {
        return 0L
    }

    return runCatching {
        val position = ParsePosition(0)
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. With
        // leniency off, a value such as month 13 fails instead of rolling over.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        format.isLenient = false
        format.timeZone = TimeZone.getTimeZone("UTC")
        val date = format.parse(value, position)
        // Requiring the parse position to reach the end ensures that the whole string was
        // consumed.
        if (position.index == value.length && date != null) date.time else 0L
    }.getOrDefault(0L)
}

/**
 * Builds a placeholder section from a block header. The key "pending_block_<id>" gives it its own
 * sectionKey identity. selected becomes loadingItems directly.
 */
fun createPendingSection(dragging: HomeBlockHeader, selected: Boolean): HomeSection {
    val ticket = HomeSection()
    ticket.blockId = dragging.id
    ticket.key = "pending_block_${dragging.id}"
    ticket.title = dragging.title
    ticket.titleEn = dragging.titleEn
    ticket.viewType = dragging.viewType
    ticket.posterSize = dragging.posterSize
    ticket.itemsType = dragging.itemsType
    ticket.moreGenre = dragging.moreGenre
    ticket.showAll = false
    ticket.ranked = dragging.ranked
    ticket.icon = dragging.icon
    ticket.countryCode = dragging.countryCode
    ticket.queryType = dragging.queryType
    ticket.catalogOrder = dragging.catalogOrder
    ticket.refreshIntervalSeconds = dragging.refreshIntervalSeconds
    ticket.blockConfigRevision = dragging.configRevision
    ticket.loadingItems = selected
    return ticket
}

/**
 * Bridges the callback-based DataSource to a coroutine. The continuation is handed to the request
 * inside a ContinuationCallback, and whatever resumes it provides the result.
 */
suspend fun awaitResponse(dataSource: DataSource, value: Long?): Any? =
    suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation(CancelRequest(dataSource))

        try {
            dataSource.enqueue(ContinuationCallback(continuation))
        } catch (e: Exception) {
            // An exception thrown synchronously by request ends the suspension with that failure
            // instead of leaving the coroutine suspended.
            continuation.resumeWith(Result.failure(e))
        }
    }

/**
 * Reconciles the cached sections with a new manifest. A section is reused only when the stored
 * blockConfigRevision equals the revision its block has now. Every other manifest block gets a
 * placeholder in the loading state.
 */
fun refreshSections(manifest: HomeLayoutManifest, sections: List<HomeSection>): List<HomeSection> {
    val headersById = manifest.blocks.associateBy { it.id }

    // Sections whose block configuration is unchanged can be reused as they are.
    val current = sections.filter {
        headersById[it.blockId]?.configRevision == it.blockConfigRevision
    }
    val currentIds = current.map { it.blockId }.toSet()
    val pending = manifest.blocks
        .filter { !currentIds.contains(it.id) }
        .map { createPendingSection(it, true) }

    // Listing current sections before placeholders lets a reused section win any duplicate key.
    return filterSectionsByManifest(current + pending, manifest)
}

/**
 * Re-resolves a stateful tint for the combination of layout and icon states, with the layout
 * states first, and installs a mutated copy of the icon. A missing icon, a null list or a
 * stateless list leaves the view untouched.
 */
fun refreshIconDrawableState(
    textInputLayout: TextInputLayout,
    iconView: CheckableImageButton,
    colorStateList: ColorStateList?,
) {
    val icon = iconView.drawable

    if (icon != null && colorStateList != null && colorStateList.isStateful) {
        val stateSet = textInputLayout.drawableState
        val iconState = iconView.drawableState
        val concatenatedStates = stateSet.copyOf(stateSet.size + iconState.size)
        System.arraycopy(iconState, 0, concatenatedStates, stateSet.size, iconState.size)

        val color = colorStateList.getColorForState(concatenatedStates, colorStateList.defaultColor)
        val wrapped = DrawableCompat.wrap(icon).mutate()
        wrapped.setTintList(ColorStateList.valueOf(color))
        iconView.setImageDrawable(wrapped)
    }
}

/**
 * Makes the button focusable when it has either kind of listener. Clicking and pressing depend
 * only on an existing click listener, and long clicks depend only on the long-click listener
 * passed in. Accessibility importance follows focusability.
 */
fun HorizontalTwoPaneStrategy(b: CheckableImageButton, clickListener: View.OnLongClickListener?) {
    val v = b.hasOnClickListeners()
    val t = clickListener != null
    val clickable = v || t

    b.isFocusable = clickable
    b.isClickable = v
    b.isPressable = v
    b.isLongClickable = t

    b.importantForAccessibility = if (clickable) View.IMPORTANT_FOR_ACCESSIBILITY_YES else View.IMPORTANT_FOR_ACCESSIBILITY_NO
}

/**
 * Shows the update dialog. Nothing happens for a null context or an Activity that is finishing,
 * because showing a window there would fail.
 */
@JvmStatic
fun showChoiceDialog(context: Context?) {
    if (context == null) {
        return
    }
    if (context is Activity && context.isFinishing) {
        return
    }

    val dialog = Dialog(context)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    // The layout is inflated against a throwaway FrameLayout with attach set to false, so its root
    // layout parameters are resolved without the view being added anywhere.
    val view = LayoutInflater.from(context).inflate(2131558490, FrameLayout(context), false)
    dialog.setContentView(view)

    val titleView = ViewCompat.requireViewById<TextView>(view, R.id.title_view_8)
    val messageView = ViewCompat.requireViewById<TextView>(view, R.id.message_view_3)
    val notesView = ViewCompat.requireViewById<TextView>(view, R.id.notes_view)
    val buttonsContainer = ViewCompat.requireViewById<LinearLayout>(view, R.id.buttons_container)
    val closeView = ViewCompat.requireViewById<TextView>(view, R.id.close_view_2)

    // Title and message come from UpdateGate and fall back to string resources when they are
    // blank.
    var title = UpdateGate.title
    if (title.isBlank()) {
        title = context.getString(2131887819)
    }
    titleView.text = title

    var message = UpdateGate.message
    if (message.isBlank()) {
        message = context.getString(2131887815)
    }
    messageView.text = message

    if (UpdateGate.notes.isBlank()) {
        notesView.visibility = View.GONE
    } else {
        notesView.text = UpdateGate.notes
        notesView.visibility = View.VISIBLE
    }

    // The container is emptied first so the buttons are never added twice to inflated content.
    buttonsContainer.removeAllViews()
    val primaryButton = LayoutInflater.from(context).inflate(2131558565, buttonsContainer, false)
    val primaryLabel = ViewCompat.requireViewById<TextView>(primaryButton, R.id.primary_label)
    primaryLabel.setText(2131886779)
    primaryLabel.setBackgroundResource(2131230882)
    primaryLabel.setTextColor(Color.parseColor("#04202a"))
    primaryButton.setOnClickListener(ClickDispatcher(context, dialog))
    buttonsContainer.addView(primaryButton)

    // One button per distinct url.
    val mirrors = ArrayList<ActionButton>()
    // Mirrors are de-duplicated by URL, and the first one with a given URL keeps its label.
    for (mirror in UpdateGate.mirrors) {
        if (mirrors.none { it.url == mirror.url }) {
            mirrors.add(mirror)
        }
    }
    // The standalone download URL becomes an extra button only when it is set and no mirror
    // already points to it.
    if (!UpdateGate.downloadUrl.isBlank() && mirrors.none { it.url == UpdateGate.downloadUrl }) {
        mirrors.add(ActionButton(LocalizedStrings.getString(R.string.update_gate_button), UpdateGate.downloadUrl))
    }

    mirrors.forEachIndexed { index, mirror ->
        val buttonView = LayoutInflater.from(context).inflate(2131558565, buttonsContainer, false)
        val label = ViewCompat.requireViewById<TextView>(buttonView, R.id.primary_label)
        label.text = mirror.label
        // The first mirror gets the same background and text color as the primary button, and
        // later mirrors use the secondary style.
        label.setBackgroundResource(if (index == 0) 2131230882 else 2131230879)
        label.setTextColor(if (index == 0) Color.parseColor("#04202a") else Color.parseColor("#00c3dd"))
        buttonView.setOnClickListener(CommentClickHandler(context, mirror, dialog))
        buttonsContainer.addView(buttonView)
    }

    if (mirrors.isEmpty()) {
        closeView.visibility = View.GONE
    }
    // The close action is available only when the update is not mandatory, and the same flag
    // controls cancelling with back or by tapping outside.
    closeView.visibility = if (!UpdateGate.isMandatory) View.VISIBLE else View.GONE
    closeView.setOnClickListener(DialogDismissClick(dialog))

    dialog.setCancelable(!UpdateGate.isMandatory)
    dialog.setCanceledOnTouchOutside(!UpdateGate.isMandatory)
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    // switchTask is registered with UpdateGate and is also passed to the dismiss handler. It is
    // invoked once straight away so the dialog reflects the current state before it is shown.
    val switchTask = SwitchTask(23, dialog)
    @Suppress("UNCHECKED_CAST") UpdateGate.addListener(switchTask as () -> Unit)
    val dismissHandler = DismissHandler(7, switchTask)
    dialog.setOnDismissListener(dismissHandler)
    switchTask.invoke()

    // runCatching catches any failure in show, such as a window that can no longer be attached.
    // When the dialog is not showing afterwards, the dismiss handler is run directly.
    // The second setLayout applies UiUtils.dialogWidth once the window is showing.
    runCatching {
        dialog.show()
        dialog.window?.setLayout(UiUtils.dialogWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT)
    }.onFailure {
        if (!dialog.isShowing) {
            dismissHandler.onDismiss(dialog)
        }
    }
}

/**
 * A null prefix never matches, and an empty prefix always matches. For example, data 01 02 03
 * starts with prefix 01 02, but data 01 does not, because it is shorter.
 */
fun startsWithBytes(data: ByteArray, prefix: ByteArray?): Boolean {
    if (prefix == null) {
        return false
    }

    if (data.size < prefix.size) {
        return false
    }

    prefix.indices.forEach {
        if (data[it] != prefix[it]) {
            return false
        }
    }

    return true
}

/**
 * Produces a CSS-style color string. For example, alpha 128 with pure red gives
 * "rgba(255,0,0,0.502)". Locale.US keeps the decimal separator a dot.
 */
fun toRgbaString(color: Int): String =
    String.format(
        Locale.US,
        "rgba(%d,%d,%d,%.3f)",
        Color.red(color),
        Color.green(color),
        Color.blue(color),
        Color.alpha(color) / 255.0,
    )

/**
 * Rewrites a spec that requires battery-not-low or storage-not-low so that
 * ConstraintTrackingWorker runs it. The real worker class name is stored in the input under the
 * tracking worker's argument key.
 */
fun withConstraintTrackingWorker(workSpec: WorkSpec): WorkSpec {
    val constraints = workSpec.constraints
    val workerClassName = workSpec.workerClassName

    // The class-name check stops a spec that is already wrapped from being wrapped again.
    if (workerClassName != ConstraintTrackingWorker::class.java.name &&
        (constraints.requiresBatteryNotLow() || constraints.requiresStorageNotLow())
    ) {
        // Delegate to ConstraintTrackingWorker, passing the original worker class in the input.
        val newData = Data.Builder()
            .putAll(workSpec.input)
            .putString("androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME", workerClassName)
            .build()

        // copy returns a new spec with the original input plus the added argument. Specs that are
        // not rewritten are returned as the same instance.
        return workSpec.copy(
            workerClassName = ConstraintTrackingWorker::class.java.name,
            input = newData,
        )
    }

    return workSpec
}

/**
 * Returns the localized label for a recognised poster type. If classifyPosterType finds no type,
 * it falls back to the poster's own label, trimmed.
 */
fun posterTypeLabel(poster: Poster): String =
    when (classifyPosterType(poster)) {
        "serie" -> LocalizedStrings.getString(R.string.serie)
        "movie" -> LocalizedStrings.getString(R.string.movie)
        "anime" -> LocalizedStrings.getString(R.string.anime)
        else -> poster.label.trim()
    }

/**
 * Returns ordinal + 1 for ordinals 0 to 5, and 1 for anything else. For example, 3 gives 4, while
 * -1 and 6 both give 1.
 */
fun findMatchingIndex(ordinal: Int): Int {
    val entries = intArrayOf(1, 2, 3, 4, 5, 6)
    for (entry in entries) {
        if (entry - 1 == ordinal) {
            return entry
        }
    }

    return 1
}

/**
 * Growth policy for an array-backed buffer. It grows by about 1.5x plus one, and jumps to the
 * power of two at or above minCapacity when that is not enough.
 */
fun newCapacity(oldCapacity: Int, minCapacity: Int): Int {
    // A negative minCapacity means the requested size has already overflowed Int.
    if (minCapacity < 0) {
        throw AssertionError("cannot store more than MAX_VALUE elements")
    }

    // For example, 10 grows to 10 + 5 + 1, which is 16.
    var newCapacity = oldCapacity + (oldCapacity shr 1) + 1

    if (newCapacity < minCapacity) {
        // For example, a minCapacity of 40 gives highestOneBit(39), which is 32, shifted once to
        // 64.
        newCapacity = Integer.highestOneBit(minCapacity - 1) shl 1
    }

    // Overflow from either step shows up as a negative value and is clamped to Int.MAX_VALUE.
    return if (newCapacity < 0) {
        Int.MAX_VALUE
    } else {
        newCapacity
    }
}

}
