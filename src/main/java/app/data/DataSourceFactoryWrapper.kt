/*
 * The player's data-source chain step that runs every request of [upstream] through [resolver]
 * (kind 3, the only kind built: PlaybackUtilsKt.createMediaSource wraps the stream's source
 * resolver, RequestHeaders kind 19, around the base factory this way).
 */
package app.data

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.ResolvingDataSource

class DataSourceFactoryWrapper(
    private val upstream: DataSource.Factory,
    private val kind: Int,
    private val resolver: ResolvingDataSource.Resolver,
) : DataSource.Factory {
    override fun createDataSource(): DataSource = ResolvingDataSource(upstream.createDataSource(), resolver)
}
