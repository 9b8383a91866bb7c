/*
 * Value pair of a MediaExtractor and a track map. Equality and hashing use both fields.
 */
package app.download;

import android.media.MediaExtractor;

import java.util.LinkedHashMap;

public final class ExtractorInput {
    public final MediaExtractor extractor;
    public final LinkedHashMap tracks;

    public ExtractorInput(MediaExtractor mediaExtractor, LinkedHashMap linkedHashMap) {
        this.extractor = mediaExtractor;
        this.tracks = linkedHashMap;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ExtractorInput)) {
            return false;
        }
        ExtractorInput extractorInput = (ExtractorInput) obj;
        return this.extractor.equals(extractorInput.extractor) && this.tracks.equals(extractorInput.tracks);
    }

    @Override
    public final int hashCode() {
        // Combines the hashes as extractor*31 + tracks, the same pattern used by the other value
        // classes here.
        return this.tracks.hashCode() + (this.extractor.hashCode() * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Input(extractor=");
        sb.append(this.extractor);
        sb.append(", tracks=");
        sb.append(this.tracks);
        sb.append(")");
        return sb.toString();
    }
}
