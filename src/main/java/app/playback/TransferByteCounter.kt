/*
 * Acts as a transfer listener that adds each byte count reported through onBytesTransferred to
 * the owning RuleHttpClient's shared bytesTransferred counter, but only for network transfers;
 * every other callback does nothing.
 */
package app.playback

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

class TransferByteCounter(
    val client: RuleHttpClient,
) : TransferListener {
    override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
    override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
        if (isNetwork) client.bytesTransferred.addAndGet(bytesTransferred.toLong())
    }

    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
}
