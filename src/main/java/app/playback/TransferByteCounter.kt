/*
 * Acts as a transfer listener that adds each byte count reported through b to the owning
 * RuleHttpClient's shared bytesTransferred counter, but only for network transfers; every other
 * callback does nothing.
 */
package app.playback

import J0.D_2
import J0.c_2
import J0.l_2

class TransferByteCounter(
    val client: RuleHttpClient,
) : D_2 {
    override fun a(source: c_2, dataSpec: l_2) {}
    override fun b(source: c_2, dataSpec: l_2, isNetwork: Boolean, bytesTransferred: Int) {
        if (isNetwork) client.bytesTransferred.addAndGet(bytesTransferred.toLong())
    }

    override fun c(source: c_2, dataSpec: l_2, isNetwork: Boolean) {}
    override fun d(source: c_2, dataSpec: l_2, isNetwork: Boolean) {}
}
