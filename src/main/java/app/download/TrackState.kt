/*
 * What the gallery export knows of the tracks it muxes, shared by its sample writers and copiers:
 * each source track's format as first seen, and the MediaMuxer track index it was added under.
 */
package app.download

import androidx.media3.common.Format

internal class TrackState {
    val formats = LinkedHashMap<Int, Format>()
    val trackIndexes = LinkedHashMap<Int, Int>()
}
