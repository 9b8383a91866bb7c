/*
 * Describes a home button and its action; every field has a default, with actionType defaulting to
 * screen.
 */
package com.garvenix.orgs.data.model

data class HomeButton(
    val id: String = "",
    val label: String = "",
    val icon: String = "",
    val actionType: String = "screen",
    val actionValue: String = "",
    val countryCode: String = ""
)
