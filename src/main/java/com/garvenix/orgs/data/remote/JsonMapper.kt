/*
 * The one Gson the comment actions use to turn a comment's references into the JSON the API
 * takes with a new or edited comment.
 */
package com.garvenix.orgs.data.remote

import com.google.gson.Gson

object JsonMapper {
    val gson: Gson = Gson()
}
