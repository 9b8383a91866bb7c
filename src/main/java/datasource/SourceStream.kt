package datasource

/** The bytes of one load, read as a stream. */
typealias SourceStream = java.io.InputStream
