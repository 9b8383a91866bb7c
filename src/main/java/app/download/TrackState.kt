/*
 * What the gallery export knows of the tracks it muxes, shared by its sample writers and copiers:
 * each source track's format as first seen, and the MediaMuxer track index it was added under;
 * and for SampleReader, which demuxes the periods again, each period's timing, its parts and the
 * container they are in (as ChannelCopier.demuxSamples takes it), paired by position.
 */
package app.download

import androidx.media3.common.Format

internal class TrackState {
    val formats = LinkedHashMap<Int, Format>()
    val trackIndexes = LinkedHashMap<Int, Int>()
    val periods = ArrayList<Period>()
    val sampleLists = ArrayList<List<EncryptedPart>>()
    val codecData = ArrayList<String>()
}
