/*
 * Each read of buffer returns the current array, and a later write may grow and replace it.
 */
package app.io

import java.io.ByteArrayOutputStream

/**
 * A [ByteArrayOutputStream] that exposes its backing buffer without copying it; only the first
 * `size()` bytes of it are written data.
 */
class BufferAccessStream(size: Int) : ByteArrayOutputStream(size) {
    val buffer: ByteArray get() = buf
}
