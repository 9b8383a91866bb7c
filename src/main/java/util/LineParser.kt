package util

import androidx.media3.common.util.Util

/** Reads a server's time line (an xs:dateTime) as milliseconds since the epoch. */
object LineParser {
    fun parse(line: String?): Long = Util.parseXsDateTime(line ?: "")
}
