/*
 * Pairs a key and display label with the indices it covers.
 */
package app.playback

data class Choice(val key: String, val label: String, val indices: List<Int>)
