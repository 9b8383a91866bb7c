/*
 * Gets topics from the platform TopicsManager and turns them into a TopicsResponse. requestTopics
 * runs three fixed steps: it calls the overridable buildRequest, suspends on the callback-based
 * getTopics, and then hands the platform result to the overridable convertResponse. A subclass
 * changes only those two overridable steps, and the call order stays the same.
 */
package app.topics2

import android.adservices.topics.GetTopicsRequest
import android.adservices.topics.GetTopicsResponse
import android.adservices.topics.TopicsManager
import androidx.core.os.asOutcomeReceiver
import app.media.DialogOwner
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Request Topics from Device's On-Device Topics API.
 *
 * @param topicsManager TopicsManager obtained in the constructing end.
 *
 */
abstract class TopicsProvider(val topicsManager: TopicsManager) {

    /**
     * Requests On-Device Topics.
     *
     * @param request [TopicsRequest] to be used to request topics from TopicsManager.
     * @return [TopicsResponse] returned for the given [TopicsRequest].
     */
    open suspend fun requestTopics(request: TopicsRequest): TopicsResponse {
        val topicsRequest = buildRequest(request)
        // Suspends until the OutcomeReceiver resumes the continuation, so requestTopics returns
        // only after the platform call has answered.
        val getTopicsResponse =
            suspendCancellableCoroutine<GetTopicsResponse> { continuation ->
                topicsManager.getTopics(
                    topicsRequest,
                    Runnable::run,
                    continuation.asOutcomeReceiver()
                )
            }
        return convertResponse(getTopicsResponse)
    }

    open fun buildRequest(request: TopicsRequest): GetTopicsRequest {
        return DialogOwner.newBuilder(DialogOwner.defaultContext()).build()
    }

    open fun convertResponse(
        response: GetTopicsResponse
    ): TopicsResponse {
        // Each platform topic becomes a BannerHolder of its topic id, taxonomy version and model
        // version, in response order. encryptedTopics keeps its empty default.
        val topicsList: MutableList<BannerHolder> = ArrayList()
        for (topic in response.topics) {
            val format = topic.taxonomyVersion
            val modelVersion = topic.modelVersion
            val topicsId = topic.topicId
            topicsList.add(BannerHolder(topicsId, format, modelVersion))
        }
        return TopicsResponse(
            topics = topicsList
        )
    }
}
