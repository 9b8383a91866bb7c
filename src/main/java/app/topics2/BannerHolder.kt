package app.topics2

/** One topic of a topics response: its id in the taxonomy and the versions it was computed with. */
class BannerHolder(
    val topicId: Int,
    val taxonomyVersion: Long,
    val modelVersion: Long,
) {
    override fun toString(): String =
        "Topic { TaxonomyVersion=$taxonomyVersion, ModelVersion=$modelVersion, TopicCode=$topicId }"
}
