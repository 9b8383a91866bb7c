package app.download

/** A playlist: its [name] and its text [body]. */
internal data class Playlist(val name: String, val body: String)
