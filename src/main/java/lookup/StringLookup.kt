package lookup

/** Looks a string up by key, with an extra qualifier; null when there is none. */
interface StringLookup {
    fun lookup(key: String, extra: String): String?
}
