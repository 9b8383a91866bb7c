/*
 * Home section item with text, where action and action key may both be null.
 */
package app.home.adapter

data class Header(
    val text: String,
    val action: String?,
    val actionKey: String?
) : SearchItem()
