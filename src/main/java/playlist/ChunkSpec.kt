package playlist

/** The playlist that a media playlist is read against; [DEFAULT] when there is none. */
class ChunkSpec(@JvmField val baseUri: String?) {
    companion object {
        @JvmField
        val DEFAULT = ChunkSpec(null)
    }
}
