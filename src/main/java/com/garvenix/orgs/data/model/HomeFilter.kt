/*
 * Holds a filter's label, type and value; each defaults, type to "category".
 */
package com.garvenix.orgs.data.model

data class HomeFilter(val label: String = "", val type: String = "category", val value: String = "")
