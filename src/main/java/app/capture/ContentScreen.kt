/*
 * A screen that shows one content item. Diagnostics reads the item of the screen held in its
 * screenRef (the activity ExitReasonCollector saw last) to tag reports raised on the main thread
 * with the item's kind, label, the user's intent and access, its state and its episode.
 */
package app.capture

interface ContentScreen {
    fun contentItem(): Item

    /** The item on screen; type is its kind as the catalogue writes it (film, series, match, ...). */
    data class Item(
        val type: String,
        val label: String = "",
        val intent: String = "",
        val access: String = "",
        val state: String = "",
        val episode: String = "",
    )
}
