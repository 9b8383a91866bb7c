/*
 * The API's one Gson instance for model (de)serialisation, and the url of a resource path built
 * from its segments (each url-encoded) on the active API base.
 */
package com.garvenix.orgs.data.remote

import com.google.gson.Gson
import java.net.URLEncoder

object JsonMapper {
    val gson: Gson = Gson()

    /** endpoint("profile", "ann") gives the API url of "profile/ann/". */
    fun endpoint(vararg segments: String): String =
        ServerConfigManager.buildApiUrl(
            segments.joinToString("/", postfix = "/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
        )
}
