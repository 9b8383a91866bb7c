/*
 * Loads a main image and any extra images under a root ViewGroup, keeping one LoadState per root.
 * prepare resets the state when the key changes. load starts a new generation of requests unless
 * the same content has already settled verified. onSettled counts completions, ignores stale ones,
 * and calls back once every image has reported.
 */
package app.ui2

import android.view.ViewGroup
import android.widget.ImageView
import app.artwork.Cancelable
import app.artwork.ImageLoader
import com.garvenix.orgs.R
import java.util.WeakHashMap
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.IntRef

object CardLoader {
    /**
     * Roots are held as weak keys, so an entry is dropped once nothing else refers to its root.
     */
    private val cache = WeakHashMap<ViewGroup, LoadState>()

    fun prepare(root: ViewGroup, key: String) {
        val state = cache.getOrPut(root) { LoadState(root) }
        // The match holds only if the last load settled with the same key: rebinding "a" after it
        // settled keeps it, while switching to "b" clears settled.
        val keyMatched = state.settled && state.key == key
        // Pending jobs and the overlay are dropped even when the key matches.
        state.job?.cancel()
        state.job = null
        state.pendingTask?.dispose()
        state.pendingTask = null
        state.keyMatched = keyMatched
        if (!keyMatched) state.settled = false
        state.key = key
    }

    fun clear(root: ViewGroup) {
        val state = cache.remove(root) ?: return
        // Bumping generation, together with removing the entry, makes onSettled ignore callbacks
        // from the cancelled loads.
        state.generation++
        state.job?.cancel()
        state.job = null
        state.pendingTask?.dispose()
        state.pendingTask = null
    }

    fun load(root: ViewGroup, image: ImageView, key: String, text: String?, width: Int = 0, height: Int = 0, additionalImages: List<Pair<ImageView, String?>> = emptyList(), animate: Boolean = false, noCache: Boolean = false, placeholderRes: Int = R.drawable.default_art, circle: Boolean = false, callback: ((Boolean) -> Any?)? = null) {
        val state = cache[root] ?: run {
            prepare(root, key)
            cache[root]!!
        }
        if (state.key != key) prepare(root, key)

        val trimmedText = text?.trim().orEmpty()
        val trimmedImages = additionalImages.map { it.second?.trim().orEmpty() }
        // Work is skipped only when the key settled, the trimmed text and URLs are unchanged, and
        // every image succeeded.
        if (!state.keyMatched || state.text != trimmedText || state.images != trimmedImages || !state.settledVerified) {
            state.text = trimmedText
            state.images = trimmedImages
            state.job?.cancel()
            state.job = null

            // For example, generation 3 becomes 4, so late callbacks carrying 3 are ignored.
            val startTime = ++state.generation
            // The main image plus one count per extra image, so two extras start the count at 3.
            val remaining = IntRef().apply { element = additionalImages.size + 1 }
            // The flag is ANDed with each result, so one failure makes the final result false.
            val allSettled = BooleanRef().apply { element = true }
            val jobs = ArrayList<Cancelable>()

            jobs += ImageLoader.load(view = image, url = trimmedText, width = width, height = height, circleCrop = circle, saveCurrentAsPlaceholder = state.keyMatched, placeholderResId = placeholderRes, callback = SettledCallback(0, startTime, state, allSettled, remaining, callback))

            for ((view, text) in additionalImages) {
                jobs += ImageLoader.load(view = view, url = text?.trim(), width = 0, height = 0, saveCurrentAsPlaceholder = state.keyMatched, placeholderResId = placeholderRes, callback = SettledCallback(1, startTime, state, allSettled, remaining, callback))
            }
            state.job = CancelAll(jobs)
        }
    }

    fun onSettled(startTime: Long, state: LoadState, allSettled: BooleanRef, remaining: IntRef, callback: ((Boolean) -> Any?)?, value: Boolean) {
        if (startTime != state.generation) return
        val root = state.rootRef.get() ?: return
        // Results are dropped if the root was cleared or was given a new state.
        if (cache[root] !== state) return
        allSettled.element = allSettled.element && value
        // Only the last outstanding result settles the state, releases the overlay and calls back.
        if (--remaining.element == 0) {
            state.settled = true
            state.settledVerified = allSettled.element
            state.job = null
            state.pendingTask?.dispose()
            state.pendingTask = null
            callback?.invoke(allSettled.element)
        }
    }
}
