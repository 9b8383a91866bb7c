package app.media

/** A source of one flag value; which flag is read depends on the implementing instance. */
interface ProgressSink {
    fun value(): Any?
}
