/*
 * Describes one referenced entity attached to a Comment, with its display fields, flags and badge.
 */
package com.garvenix.orgs.data.model

/**
 * Every property defaults to empty, false or null, so an instance can be built with no arguments.
 */
data class CommunityReference(
    val type: String = "",
    val id: String = "",
    val name: String = "",
    val username: String = "",
    val title: String = "",
    val image: String = "",
    val kind: String = "",
    val token: String = "",
    val verified: Boolean = false,
    val subscribed: Boolean = false,
    val name_badge: NameBadge? = null
)
