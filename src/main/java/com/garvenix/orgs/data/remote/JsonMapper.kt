/*
 * The one Gson the comment actions use to turn a comment's references into the JSON the API
 * takes with a new or edited comment.
 */
package com.garvenix.orgs.data.remote

import com.google.gson.Gson

object JsonMapper {
    val gson: Gson = Gson()

    /** The API url of a resource path from its segments, each url-encoded: ("profile", "ann") gives "profile/ann/". */
    fun endpoint(vararg segments: String): String =
        ServerConfigManager.buildApiUrl(
            segments.joinToString("/", postfix = "/") { java.net.URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
        )
}
