/*
 * Stores a URL, an approval flag and a timeout, and calling the object forwards them to
 * ApiClient.sendRequest with null and false for the other arguments.
 */
package com.garvenix.orgs.data.remote

internal class ServerOrderRequest(
    val url: String,
    val promptForApproval: Boolean,
    val timeoutMillis: Long,
) {
    suspend operator fun invoke(): Panel.Res {
        return ApiClient.sendRequest(
            url,
            null,
            false,
            promptForApproval,
            timeoutOverrideMs = timeoutMillis,
        )
    }
}
