/*
 * The phases of a session kept by SessionRegistry: PENDING until completePending, FULLSCREEN while
 * the player screen has it, RETURNED once it may be handed back, CLOSED when it is torn down.
 */
package app.playback

enum class PlaybackPhase {
    PENDING,
    FULLSCREEN,
    RETURNED,
    CLOSED,
}
