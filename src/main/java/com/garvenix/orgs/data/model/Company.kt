/*
 * Company record decoded by Gson, which accepts either snake_case or camelCase name keys; derived
 * getters choose which name to show.
 */
package com.garvenix.orgs.data.model

import com.google.gson.annotations.SerializedName

data class Company(
    val id: Int = 0,
    val name: String = "",
    @SerializedName(value = "name_en", alternate = ["nameEn"])
    val nameEn: String = "",
    @SerializedName(value = "name_ar", alternate = ["nameAr"])
    val nameAr: String = "",
    val image: String = "",
    val description: String = "",
    val count: Int = 0,
    val movies: Int = 0,
    val series: Int = 0
) {
    val displayName: String
        get() {
            val ar = nameAr.trim()
            // A blank nameEn falls back to the trimmed name.
            val en = nameEn.trim().ifBlank { name.trim() }
            return when {
                // Both names are joined with a middle dot only when they differ ignoring case.
                ar.isNotEmpty() && en.isNotEmpty() && !ar.equals(en, ignoreCase = true) ->
                    "$ar \u00b7 $en"
                ar.isNotEmpty() -> ar
                en.isNotEmpty() -> en
                else -> name
            }
        }

    /**
     * Prefers nameAr, then nameEn, then the untrimmed name.
     */
    val initialsSource: String
        get() = nameAr.trim().ifBlank { nameEn.trim().ifBlank { name } }
}
