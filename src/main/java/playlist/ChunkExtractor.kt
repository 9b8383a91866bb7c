package playlist

import android.net.Uri
import datasource.SourceStream
import parsing.ChunkReader
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Reads a media playlist: each line that is neither blank nor a tag is an entry, resolved against
 * the playlist's own address. Entries that the previous load held keep their place at the front.
 */
class ChunkExtractor(private val spec: ChunkSpec, private val previous: ChunkOptions?) : ChunkReader {
    override fun parseLine(input: Uri, source: SourceStream): Any? {
        val base = java.net.URI(input.toString())
        val entries = LinkedHashSet<String>()
        previous?.entries?.let { entries.addAll(it) }
        BufferedReader(InputStreamReader(source)).lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .forEach { entries.add(base.resolve(it).toString()) }
        return ChunkOptions(entries.toList())
    }
}
