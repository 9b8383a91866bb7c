package app.versions

import app.core.holder.TaggedHolder

/**
 * Publishes the user agent made of the libraries' versions: those given at construction, then
 * those recorded in the shared registry since.
 */
class VersionPublisher(private val entries: Set<VersionEntry>, private val registry: TaggedHolder) {
    fun getUserAgent(): String {
        val all = LinkedHashSet<Any?>(entries)
        all.addAll(registry.getItems())
        return all.joinToString(" ")
    }
}
