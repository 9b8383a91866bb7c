/*
 * Home section item that carries a single string in its sub field.
 */
package app.home.adapter

data class Empty(
    val sub: String
) : SearchItem()
