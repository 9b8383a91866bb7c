/*
 * One small holder whose kind number, given at construction, picks its role. Kind 19 is the
 * resolver the player's data-source chain runs every request through: it hands the DataSpec (URI,
 * position and request headers) and the reported URI to the stream's source resolver, with the
 * RuleHttpClient that serves the stream riding along in owner. Kind 4 holds nothing. As the
 * app-set id helper's state it keeps the alternate fetch in fallback.
 * Written from its callers (PlaybackUtilsKt.createMediaSource, TaggedHolder).
 */
package app.data

import android.net.Uri
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.ResolvingDataSource

class RequestHeaders(
    @JvmField val source: Any?,
    @JvmField val kind: Int,
    @JvmField val owner: Any?
) : ResolvingDataSource.Resolver {

    constructor(kind: Int) : this(null, kind, null)

    /** The alternate fetch the app-set id helper falls back to on a missing or failed service. */
    @JvmField
    var fallback: Any? = owner

    /** Kind 19: the stream's source resolver decides the URI, position and headers of a request. */
    override fun resolveDataSpec(dataSpec: DataSpec): DataSpec =
        (source as ResolvingDataSource.Resolver).resolveDataSpec(dataSpec)

    override fun resolveReportedUri(uri: Uri): Uri =
        (source as ResolvingDataSource.Resolver).resolveReportedUri(uri)
}
