/*
 * Groups a file with its MediaFormat, MIME type, expected size and further per-track values in one
 * immutable record.
 */
package app.download

import android.media.MediaFormat
import java.io.File

internal data class Planned(
    val file: File,
    val source: Int,
    val format: MediaFormat,
    val mime: String,
    val expected: Long,
    val adts: Boolean,
    val rate: Int,
    val channels: Int,
    val transport: Boolean,
    val firstUs: Long
)
