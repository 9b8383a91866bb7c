/*
 * Written from its one caller, DataSourceHolder: a value made once, on first use, by a
 * ClientFactory (kind 3: the shared OkHttpClient of the download connections).
 */
package app.cache

import app.extractor.ClientFactory

class ByteCache(private val factory: ClientFactory) {
    val value: Any? by lazy { factory.create() }
}
