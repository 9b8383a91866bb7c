/*
 * The switch the player's prefix-stripping data source reads before each request: kind 1 answers
 * whether the player's rule client in session has been configured (rules, base URL) and is still
 * open, so only streams that go through that client get their stripped prefix removed.
 */
package player

import app.playback.RuleHttpClient

class TransferObserver(private val session: RuleHttpClient, private val kind: Int) : () -> Boolean {
    override fun invoke(): Boolean = session.configured && !session.closed
}
