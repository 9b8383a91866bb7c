/*
 * What SoftwareAvcDecoder does with one native decode: queue the frame, wait for more input, or
 * fail.
 */
package app.playback

enum class DecodeResult {
    OUTPUT,
    WAIT,
    FAIL,
}
