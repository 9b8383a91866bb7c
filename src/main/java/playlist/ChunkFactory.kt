package playlist

import parsing.ChunkReader

/** Makes the readers for playlists. */
interface ChunkFactory {
    fun createExtractor(mediaPipeline: ChunkSpec, media: ChunkOptions?): ChunkReader
    fun createDefaultExtractor(): ChunkReader
}
