/*
 * Posts params plus reaction_mode=set as a form to a comment/like/ API path without following
 * redirects; any other path fails the require.
 */
package com.garvenix.orgs.data.remote

class CommentLikeRequest(
    private val path: String,
    private val params: Map<String, String>,
) {
    suspend fun invokeSuspend() = run {
        require(path.startsWith("comment/like/"))
        ApiClient.postForm(
            ServerConfigManager.buildApiUrl(path),
            ApiClient.encodeForm(params + ("reaction_mode" to "set")),
            allowRedirects = false,
            includeStableIdentity = true,
        )
    }
}
