/*
 * Pairs a player object with its generation number and a mutable settled flag.
 */
package app.ads

data class PendingPlayer(
    val player: Any,
    val generation: Long,
    var settled: Boolean = false,
) {
    override fun toString(): String =
        "Pending(player=$player, generation=$generation, settled=$settled)"
}
