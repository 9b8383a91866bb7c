package parsing

import android.net.Uri
import datasource.SourceStream

/** Reads what a loaded stream holds. */
interface ChunkReader {
    fun parseLine(input: Uri, source: SourceStream): Any?
}
