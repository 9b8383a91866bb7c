package app.download

import java.io.IOException

/** An [IOException] that keeps its failure [reason], which is also its message. */
internal class PlaybackException(val reason: String) : IOException(reason)
