/*
 * Chooses, by a fixed apiLevel number, how a TopicsRequest becomes a platform GetTopicsRequest and
 * how the platform response is converted back. Levels without a special case fall back to the
 * default steps in TopicsProvider.
 */
package app.topics2

import android.adservices.topics.GetTopicsRequest
import android.adservices.topics.GetTopicsResponse
import android.adservices.topics.TopicsManager
import app.media.DialogOwner
import app.utils.CloseableUtils

class VersionedTopicsProvider(topicsManager: TopicsManager, val apiLevel: Int) :
    TopicsProvider(topicsManager) {

    override fun buildRequest(
        request: TopicsRequest,
    ): GetTopicsRequest {
        // Levels 0, 1, 2 and 4 build a request that carries shouldRecordObservation. Any other
        // level, such as 3, uses the base builder, which sets no observation flag.
        return when (apiLevel) {
            0 -> {
                return DialogOwner.newBuilder(DialogOwner.defaultContext())
                    .setShouldRecordObservation(request.shouldRecordObservation)
                    .build()
            }

            1 -> {
                return DialogOwner.newBuilder(DialogOwner.defaultContext())
                    .setShouldRecordObservation(request.shouldRecordObservation)
                    .build()
            }

            2 -> {
                return DialogOwner.newBuilder(DialogOwner.defaultContext())
                    .setShouldRecordObservation(request.shouldRecordObservation)
                    .build()
            }

            4 -> {
                return DialogOwner.newBuilder(DialogOwner.defaultContext())
                    .setShouldRecordObservation(request.shouldRecordObservation)
                    .build()
            }

            else -> {
                super.buildRequest(request)
            }
        }
    }

    override fun convertResponse(
        response: GetTopicsResponse
    ): TopicsResponse {
        // Only levels 0 and 2 convert through CloseableUtils.convertToTopicsList. Levels 1 and 4,
        // and every other level, use the base mapping of each topic.
        return when (apiLevel) {
            0 -> {
                CloseableUtils.convertToTopicsList(response)
            }

            2 -> {
                CloseableUtils.convertToTopicsList(response)
            }

            else -> {
                super.convertResponse(response)
            }
        }
    }
}
