package com.garvenix.orgs.data.model

/** Facet + strip payload for the catalog. */
data class CatalogFacets(
    val genres: List<Genre> = emptyList(),
    val countries: List<Country> = emptyList(),
    val years: List<Int> = emptyList(),
    val strip: FilterStrip = FilterStrip(),
)
