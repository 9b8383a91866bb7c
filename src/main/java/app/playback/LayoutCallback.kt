/*
 * Runs when the player's no-ads offer closes (kind 0): the first commit's DialogDismissListener.
 */
package app.playback

typealias LayoutCallback = DialogDismissListener
