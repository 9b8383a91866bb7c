/*
 * One callable whose behaviour depends on tag: tag 0 tests whether a library item has the captured
 * poster's id, and any other tag records the incoming value in CastSessionHelper's shared state.
 */
package app.library

import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.tasks.Task
import app.cast.CastSessionHelper
import com.garvenix.orgs.data.Library
import com.garvenix.orgs.data.model.Poster
import java.lang.ref.WeakReference

internal class PosterMatchLambda(
    private val tag: Int,
    private val capture: Any?,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return when (tag) {
            0 -> {
                val item = value as Library.Item
                item.id == (capture as Poster).id
            }
            else -> {
                CastSessionHelper.cachedContext = WeakReference(value as CastContext)
                CastSessionHelper.initError = null
                // The cast context is reset only if it is still the exact instance captured, so a
                // newer context is left alone.
                if (CastSessionHelper.castContext === capture as Task<*>) CastSessionHelper.castContext = null
                Unit
            }
        }
    }
}
