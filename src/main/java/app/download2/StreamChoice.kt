/*
 * Holds one selectable stream option: its quality, delivery kind and audio variant, together with
 * the sources that serve it.
 */
package app.download2

import app.extractor.StreamSource

data class StreamChoice(
    val quality: String,
    val deliveryKind: String,
    val audioVariant: String,
    val streams: List<StreamSource>
) {
    /**
     * Kotlin's first() throws NoSuchElementException when streams is empty.
     */
    val firstStream: StreamSource get() = streams.first()

    override fun toString(): String =
        "Choice(quality=$quality, deliveryKind=$deliveryKind, audioVariant=$audioVariant, streams=$streams)"
}
