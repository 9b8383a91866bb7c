/*
 * Runs when the player's no-ads offer closes (kind 0): DialogDismissListener.
 */
package app.playback

typealias LayoutCallback = DialogDismissListener
