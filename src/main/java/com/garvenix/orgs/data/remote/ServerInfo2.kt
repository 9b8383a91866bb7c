/*
 * The registry session RegistryGuard watches: the session key it was made for, the user it
 * belongs to and whether it still waits on a check (the server snackbar shows loading for it).
 */
package com.garvenix.orgs.data.remote

data class ServerInfo2(
    val key: String,
    val userId: String,
    val needsCheck: Boolean,
)
