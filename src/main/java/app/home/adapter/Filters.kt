/*
 * Home section item that pairs filter labels with an integer selected position.
 */
package app.home.adapter

data class Filters(
    val labels: List<String>,
    val selected: Int
) : SearchItem()
