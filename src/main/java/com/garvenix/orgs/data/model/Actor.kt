/*
 * Actor record whose fields all default to empty strings, so missing JSON keys come out blank.
 * Three computed properties build labels from the Arabic, English and plain names, each falling
 * back in turn when a name is blank.
 */
package com.garvenix.orgs.data.model

import com.google.gson.annotations.SerializedName

data class Actor(
    val id: String = "",
    val type: String = "",
    val name: String = "",
    val bio: String = "",
    val height: String = "",
    val born: String = "",
    val image: String = "",
    val role: String = "",
    val place: String = "",
    // Arabic and English names; the JSON keys accept several spellings.
    @field:SerializedName(value = "name_ar", alternate = ["nameAr", "arabic_name", "arabicName"]) val nameAr: String = "",
    @field:SerializedName(value = "name_en", alternate = ["nameEn"]) val nameEn: String = ""
) {
    // Arabic and English names on two lines when they differ (ignoring case),
    // otherwise whichever one is present, else the plain name.
    val displayName: String
        get() {
            val ar = nameAr.trim()
            // A blank English name falls back to the trimmed plain name, so a plain name alone
            // still counts as the English side.
            val en = nameEn.trim().ifBlank { name.trim() }
            return when {
                // For example, Arabic "X" and English "x" are equal ignoring case, so only "X" is
                // returned, while "X" and "Y" give "X" and "Y" on two lines.
                ar.isNotEmpty() && en.isNotEmpty() && !ar.equals(en, true) -> "$ar\n$en"
                ar.isNotEmpty() -> ar
                en.isNotEmpty() -> en
                else -> name
            }
        }

    // Source for the initials avatar: the Arabic name first, then the English one, then the plain name.
    val initialsSource: String
        get() = nameAr.trim().ifBlank { nameEn.trim() }.ifBlank { name }

    // Arabic and English names joined by a middle dot when they differ (ignoring case).
    val shortName: String
        get() {
            val ar = nameAr.trim()
            // The fallback rules match displayName; only the separator between the two names
            // differs.
            val en = nameEn.trim().ifBlank { name.trim() }
            return when {
                ar.isNotEmpty() && en.isNotEmpty() && !ar.equals(en, true) -> "$ar · $en"
                ar.isNotEmpty() -> ar
                en.isNotEmpty() -> en
                else -> name
            }
        }
}
