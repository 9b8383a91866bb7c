/*
 * Holds one selectable entry: an id for selection and a display label.
 */
package ui.filter

data class Choice(val id: String, val label: String)
