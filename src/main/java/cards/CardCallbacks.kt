/*
 * Poster card callbacks shared by the rows of posters: each kind remembers the last card that got
 * its event, so a row rebuilt later can put the focus back on it.
 */
package cards

import com.garvenix.orgs.data.model.Poster

class CardCallbacks(private val kind: Int) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        val poster = p1 as? Poster ?: return
        synchronized(lastByKind) { lastByKind[kind] = poster.id }
    }

    companion object {
        @JvmField
        val lastByKind: MutableMap<Int, String> = HashMap()
    }
}
