/*
 * Orders by first and breaks its ties by kind. Kind 3 (the comment preview): the newer comment
 * comes first among comments that first ranks equal.
 */
package app.diagnostics

import com.garvenix.orgs.data.model.Comment

class CompositeComparator(
    private val kind: Int,
    private val first: Comparator<in Comment>,
) : Comparator<Comment> {
    override fun compare(a: Comment, b: Comment): Int {
        val result = first.compare(a, b)
        if (result != 0) return result
        return when (kind) {
            3 -> b.created_ts.compareTo(a.created_ts)
            else -> 0
        }
    }
}
