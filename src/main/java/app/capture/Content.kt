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
)
