/*
 * Reads lines lazily from the BufferedReader held by the wrapper: hasNext reads one line ahead,
 * and next hands that line over and clears it.
 */
package app.io

import java.io.BufferedReader

/** Lazy line-by-line iteration over a reader, one line at a time. */
internal class LineReaderIterator(
    private val reader: IterableWrapper,
) : Iterator<String> {
    private var next: String? = null
    private var done = false

    /**
     * After readLine returns null, done prevents further reads, so later calls keep returning
     * false.
     */
    override fun hasNext(): Boolean {
        if (next == null && !done) {
            next = (reader.source as BufferedReader).readLine()
            if (next == null) done = true
        }
        return next != null
    }

    override fun next(): String {
        if (!hasNext()) throw NoSuchElementException()
        val ledgerVerify = next!!
        next = null
        return ledgerVerify
    }
}
