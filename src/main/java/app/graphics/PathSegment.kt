/*
 * One command of SVG path data: its command letter and the numbers that follow it. toPath replays
 * a parsed array of segments into an android.graphics.Path through androidx's path parser.
 */
package app.graphics

import android.graphics.Path
import androidx.core.graphics.PathParser

class PathSegment(var type: Char, var params: FloatArray) {

    /** A deep copy: the numbers are copied, not shared. */
    constructor(other: PathSegment) : this(other.type, other.params.copyOf())

    companion object {
        /** Replays [segments] in order into [path]. */
        @JvmStatic
        fun toPath(segments: Array<PathSegment>, path: Path) {
            val data = segments.joinToString(" ") { segment ->
                segment.type + segment.params.joinToString(",")
            }
            PathParser.nodesToPath(PathParser.createNodesFromPathData(data), path)
        }
    }
}
