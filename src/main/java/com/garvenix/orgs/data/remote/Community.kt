/*
 * A member's public profile as the profile endpoint answers it (parsed with gson by
 * fetchProfile): name, handle, badge and avatar, whether the viewer follows them, the bio, and,
 * unless the profile is private, their rating and comment counts and achievements.
 */
package com.garvenix.orgs.data.remote

import com.garvenix.orgs.data.model.NameBadge

object Community {
    data class Profile(
        val name: String = "",
        val username: String? = null,
        val name_badge: NameBadge? = null,
        val image: String = "",
        val subscribed: Boolean = false,
        val bio: String? = null,
        val privateProfile: Boolean = false,
        val ratings: Int = 0,
        val comments: Int = 0,
        val achievements: List<Achievement>? = null,
    )

    /** One achievement card: earned once current reaches target. */
    data class Achievement(
        val label: String = "",
        val description: String = "",
        val current: Int = 0,
        val target: Int = 0,
        val earned: Boolean = false,
    )
}
