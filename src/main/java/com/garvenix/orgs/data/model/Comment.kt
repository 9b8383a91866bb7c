/*
 * Holds one comment as immutable data. Its replies are further Comment values, so a thread forms a
 * tree of any depth, and each comment carries its own references and name badge.
 */
package com.garvenix.orgs.data.model

/**
 * Every property has a default, so a Comment can be built with no arguments. A missing reaction
 * state then reads as my_reaction "none", with zero likes and dislikes.
 */
data class Comment(
    val id: String = "",
    val user_id: String = "",
    val user: String = "",
    val content: String = "",
    val enabled: Boolean = true,
    val image: String = "",
    val created: String = "",
    val created_ts: Long = 0,
    val likes: Int = 0,
    val dislikes: Int = 0,
    val my_reaction: String = "none",
    val liked: Boolean = false,
    val rating: Int = 0,
    val verified: Boolean = false,
    val badge_level: Int = 0,
    val badge_color: String = "",
    val badge_label: String = "",
    val username: String = "",
    val admin_verified: Boolean = false,
    val name_badge: NameBadge? = null,
    val subscribed: Boolean = false,
    val references: List<CommunityReference> = emptyList(),
    val replies: List<Comment> = emptyList()
)
