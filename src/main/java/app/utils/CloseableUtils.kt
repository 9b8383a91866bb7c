package app.utils

import android.adservices.topics.GetTopicsResponse
import app.topics2.BannerHolder
import app.topics2.TopicsResponse

/** Turns the platform's topics answers into the app's TopicsResponse. */
object CloseableUtils {
    /** Keeps the plain topics, in order, and the encrypted topics as the platform gave them. */
    fun convertToTopicsList(response: GetTopicsResponse): TopicsResponse =
        TopicsResponse(
            topics = response.topics.map { BannerHolder(it.topicId, it.taxonomyVersion, it.modelVersion) },
            encryptedTopics = response.encryptedTopics,
        )
}
