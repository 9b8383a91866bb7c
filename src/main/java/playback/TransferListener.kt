/*
 * A screen that lent its live player to the full-screen player under a token, and is told when
 * that token comes back.
 */
package playback

interface TransferListener {
    fun onTransferReturned(token: String)
}
