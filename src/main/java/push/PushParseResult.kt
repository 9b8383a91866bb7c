/*
 * What PushService reads from an incoming message before anything else: whether it came from the
 * catalog topic, and the catalog revision it carries (empty when the message is not a valid
 * catalog update).
 */
package push

data class PushParseResult(
    val isCatalogTopic: Boolean,
    val revision: String = "",
)
