/*
 * Catalog revision strings as the filter and home screens compare them: a revision is keyed by
 * Revisions.revisionKey (trimmed, null as ""), and an incoming revision is new when it is non-empty
 * and differs from the one already shown.
 */
package app.artwork

import app.util.Revisions

object QueryUtils {
    fun normalizeRevision(value: String?): String = Revisions.revisionKey(value)

    fun contentRevision(value: String?): String = Revisions.revisionKey(value)

    fun isNewRevision(current: String?, incoming: String?): Boolean {
        val next = Revisions.revisionKey(incoming)
        return next.isNotEmpty() && next != Revisions.revisionKey(current)
    }

    fun isSameRevision(a: String?, b: String?): Boolean = Revisions.revisionKey(a) == Revisions.revisionKey(b)
}
