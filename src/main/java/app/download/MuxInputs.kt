/*
 * Holds the video and optional audio inputs for muxing; withFiles swaps the files but keeps both
 * durations.
 */
package app.download

import java.io.File

/** Demuxed video and audio files with their durations. */
data class MuxInputs(
    val video: File,
    val audio: File?,
    val videoDurationUs: Long,
    val audioDurationUs: Long?,
) {
    fun withFiles(video: File, audio: File?): MuxInputs = copy(
        video = video,
        audio = audio,
    )
}
