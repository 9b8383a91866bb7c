package imageheader

import java.io.IOException

/** Thrown when an image header ends before the bytes it promises. */
class EndOfStreamException : IOException("Unexpectedly reached end of a file")
