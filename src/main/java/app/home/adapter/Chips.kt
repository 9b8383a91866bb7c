/*
 * Home section item that holds chip labels and is marked searchable by default.
 */
package app.home.adapter

data class Chips(
    val labels: List<String>,
    val searchable: Boolean = true
) : SearchItem()
