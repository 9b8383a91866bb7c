package com.garvenix.orgs.data.model

/**
 * Every field but countryCode and titleEn has no default and must be passed explicitly.
 */
data class HomeBlockHeader(
    val id: Int,
    val offset: Int,
    val key: String,
    val title: String,
    val itemsType: String,
    val viewType: String,
    val posterSize: String,
    val moreGenre: String,
    val showAll: Boolean,
    val ranked: Boolean,
    val icon: String,
    val queryType: String,
    val catalogOrder: String,
    val refreshIntervalSeconds: Int,
    val configRevision: String,
    val countryCode: String = "",
    // The cached layout stores it as title_en; optional, like the section's own English title.
    val titleEn: String = ""
)
