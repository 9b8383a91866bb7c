/*
 * Holds a watch type, id and episode; toString prints type and id side by side.
 */
package app.artwork

data class WatchTarget(
    val type: String,
    val id: String,
    val episode: String
) {
    override fun toString(): String = "Target(type=$type$id, episode=$episode)"
}
