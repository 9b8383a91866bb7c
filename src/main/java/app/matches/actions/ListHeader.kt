/*
 * A section-header list row: title, optional logo and extra text, live flag, group name and
 * collapsed state.
 */
package app.matches.actions

data class ListHeader(
    val title:     String,
    val logo:      String  = "",
    val extra:     String?,
    val live:      Boolean = false,
    val group:     String  = "",
    val collapsed: Boolean = false,
) : ListItem() {
    override fun toString(): String =
        "Head(title=$title, logo=$logo, extra=$extra, live=$live, group=$group, collapsed=$collapsed)"
}
