/*
 * The two actions of the directory's error container: kind 1 reloads the whole directory (forced,
 * so rows on screen stay until new ones arrive), kind 2 retries only the providers that failed.
 */
package app.channelfilter

class AttestationResult(private val fragment: ChannelDirectoryFragment, private val kind: Int) : () -> Unit {
    override fun invoke() {
        if (kind == 1) fragment.reloadChannels(force = true) else fragment.loadMoreChannels(true)
    }
}
