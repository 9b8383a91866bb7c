package app.media

import java.util.Collections

/**
 * The registry of the measurement flags. Each flag getter touches [flags] first so that the
 * registry is loaded before any flag is read.
 */
object FlagRegistry {
    @JvmField
    val flags: MutableList<Any> = Collections.synchronizedList(ArrayList())
}
