package decoder

import android.media.MediaExtractor
import android.media.MediaMetadataRetriever

/** Points the platform's retriever and extractor at one kind of media source. */
interface ExtractorHost {
    fun setRetrieverSource(retriever: MediaMetadataRetriever, source: Any?)
    fun setExtractorSource(extractor: MediaExtractor, source: Any?)
}
