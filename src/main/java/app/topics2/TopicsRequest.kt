package app.topics2

/**
 * What a topics request asks for: the name of the SDK asking, and whether the platform should
 * record this call as an observation of the app's topics.
 */
class TopicsRequest(
    val adsSdkName: String = "",
    val shouldRecordObservation: Boolean = false,
)
