package source

/** Told when a loader has finished a step and asks to continue. */
interface LoaderCallback {
    fun onSourceDone(obj: SequencedLoader)
}
