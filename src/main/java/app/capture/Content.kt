package app.capture

/**
 * Metadata of a content item: its title, kind and id, plus optional episode,
 * source and stage values that default to empty strings.
 */
data class Content(
    val title: String,
    val kind: String,
    val id: String,
    val episode: String = "",
    val episodeId: String = "",
    val source: String = "",
    val stage: String = ""
) {
    /** The item's id, under the name the support report prints it by. */
    val contentId: String get() = id

    /** The id the report is about: the episode when one is chosen, else the item. */
    val selectedId: String get() = episodeId.ifBlank { id }
}
