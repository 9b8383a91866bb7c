/*
 * What PlayerUtils.parsePngState makes of the first bytes of a stream: plain media, a PNG wrapper
 * that needs more bytes, a complete PNG wrapper to strip, or a broken one.
 */
package app.playback

enum class MediaPrefixType {
    PLAIN,
    NEED_MORE,
    COMPLETE,
    INVALID,
}
