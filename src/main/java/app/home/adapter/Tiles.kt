/*
 * Home list item wrapping a list of tiles of any element type.
 */
package app.home.adapter

data class Tiles(val items: List<Any>) : SearchItem()
