package app.cast.internal

/** A cast session could not hand over its media: there was no media state to move. */
class CastFailure : Exception("No media session state to transfer")
