/*
 * Holds a mode string, which defaults to "sub", with a list of integer ids.
 */
package com.garvenix.orgs.data.model


data class FilterStrip(
    val mode: String = "sub",
    val ids: List<Int> = emptyList(),
) {
    val off: Boolean get() = mode == "off"
}
