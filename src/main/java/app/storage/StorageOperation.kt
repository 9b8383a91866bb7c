package app.storage

/** Work done on an open database; apply receives the database and gives the work's result. */
interface StorageOperation {
    fun apply(obj: Any?): Any?
}
