package app.media

/** Which queued upload batches a client asks for: those of the given upload types. */
class UploadBatchQuery(@JvmField val uploadTypes: List<Int>)
