/*
 * The retry offered over the directory while a provider has failed: it loads the failed
 * providers' pages again.
 */
package app.channelfilter

class RetryAction(private val fragment: ChannelDirectoryFragment, private val kind: Int) : () -> Unit {
    override fun invoke() {
        fragment.loadMoreChannels(true)
    }
}
