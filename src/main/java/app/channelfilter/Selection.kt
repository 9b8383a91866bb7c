/*
 * Mutable category and country choices, both starting at, and reset to, "all".
 */
package app.channelfilter

data class FilterSelection(var category: String = "all", var country: String = "all")
