package app.media

/** A cache whose whole content can be dropped at once. */
interface AdCache {
    fun clear()
}
