package source

import media.Format

/** The track groups a media period exposes, in order. */
class FormatList(private val formats: Array<Format?>) {
    val length: Int get() = formats.size

    fun get(index: Int): Format? = formats[index]
}
