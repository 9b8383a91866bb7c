/*
 * Describes a genre whose shown title comes from CataloguePresentation.country using its country
 * code.
 */
package com.garvenix.orgs.data.model

import com.google.gson.annotations.SerializedName

data class Genre(
    val id: Int = 0,
    val title: String = "",
    val main: Int = 0,
) {
    /**
     * Body properties such as icon and countryCode are not included in equals, hashCode, toString
     * or copy.
     */
    var icon: String = ""

    @SerializedName("country_code")
    var countryCode: String = ""

    val displayTitle: String get() = CataloguePresentation.country(title, countryCode)

    /**
     * Only a main value of exactly 1 counts as main.
     */
    val isMain: Boolean get() = main == 1
}
