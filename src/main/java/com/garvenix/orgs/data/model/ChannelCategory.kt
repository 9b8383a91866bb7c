/*
 * Describes one channel category; every field defaults to an empty string.
 */
package com.garvenix.orgs.data.model

data class ChannelCategory(
    val id: String = "",
    val label: String = "",
    val icon: String = "",
    val accent: String = "",
    val type: String = "",
    val value: String = "",
)
