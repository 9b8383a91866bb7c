/*
 * Holds the plain topics and the encrypted topics from one topics request, with an equality check
 * that ignores the order of elements.
 */
package app.topics2

import java.util.Objects

class TopicsResponse(
    val topics: List<Any?>,
    val encryptedTopics: List<Any?> = emptyList(),
) {
    override fun toString(): String {
        return "GetTopicsResponse: Topics=$topics, EncryptedTopics=$encryptedTopics"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TopicsResponse) return false
        // The lists must match in size and contain the same distinct elements, so order is ignored
        // and duplicates are only counted through size: [a, a, b] equals [a, b, b].
        return this.topics.size == other.topics.size &&
            this.encryptedTopics.size == other.encryptedTopics.size &&
            HashSet(this.topics) == HashSet(other.topics) &&
            HashSet(this.encryptedTopics) == HashSet(other.encryptedTopics)
    }

    override fun hashCode(): Int {
        return Objects.hash(HashSet(this.topics), HashSet(this.encryptedTopics))
    }
}
