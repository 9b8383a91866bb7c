/*
 * Holds a fetched URL, MIME type and body. Equality needs the same body array instance, while the
 * hash reads array content, which equal objects still share.
 */
package app.download

class FetchResponse(val url: String, val mime: String, val bytes: ByteArray) {
    // The byte array is compared by reference.
    override fun equals(other: Any?): Boolean =
        this === other ||
            other is FetchResponse && url == other.url && bytes === other.bytes &&
            mime == other.mime

    override fun hashCode(): Int =
        31 * (31 * url.hashCode() + bytes.contentHashCode()) + mime.hashCode()

    override fun toString(): String =
        "Response(url=$url, bytes=${bytes.contentToString()}, mime=$mime)"
}
