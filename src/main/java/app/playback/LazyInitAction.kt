/*
 * A zero-argument function whose action picks its job. Action 0 returns the controller's initial
 * position. Any other value reloads the controller when it is not released and its session key
 * differs from the current one, then returns Unit.
 */
package app.playback

internal class LazyInitAction(
    private val controller: StreamController,
    private val action: Int,
) : () -> Any? {
    override fun invoke(): Any? =
        when (action) {
            0 -> controller.playbackParams.initialPositionMs
            else -> {
                if (!controller.released && controller.sessionKey != controller.buildSessionKey()) {
                    controller.load(true)
                }
                Unit
            }
        }
}
