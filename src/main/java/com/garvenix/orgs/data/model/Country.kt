/*
 * Country record whose display title comes from passing title and code to
 * CataloguePresentation.country.
 */
package com.garvenix.orgs.data.model

data class Country(
    val id: String = "",
    val title: String = "",
    val image: String = "",
    val code: String = ""
) {
    val displayTitle: String
        get() = CataloguePresentation.country(title, code)
}
