/*
 * Collapsible list header row with title, poster and item count.
 */
package app.download2

data class Group(
    @JvmField
    val key: String,
    val title: String,
    val poster: String,
    val count: Int,
    val expanded: Boolean,
) : Item()
