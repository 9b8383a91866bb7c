/*
 * Where the quality popup goes on screen: its top-left corner in window coordinates and its size
 * in pixels, worked out once the anchor and the visible frame are known.
 */
package app.playback

data class PopupPlacement(val x: Int, val y: Int, val width: Int, val height: Int)
