/*
 * Company record decoded by Gson with the same name-key aliases as Company, but holding movie and
 * series Poster lists instead of counts, empty by default.
 */
package com.garvenix.orgs.data.model

import com.google.gson.annotations.SerializedName

data class CompanyDetail(
    val id: Int = 0,
    val name: String = "",
    @SerializedName(value = "name_en", alternate = ["nameEn"])
    val nameEn: String = "",
    @SerializedName(value = "name_ar", alternate = ["nameAr"])
    val nameAr: String = "",
    val image: String = "",
    val description: String = "",
    val count: Int = 0,
    val movies: List<Poster> = emptyList(),
    val series: List<Poster> = emptyList()
)
