/*
 * Home list item: a suggested search term, flagged when it is the best.
 */
package app.home.adapter

data class Suggestion(val term: String, val isBest: Boolean) : SearchItem()
