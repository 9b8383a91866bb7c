/*
 * Request tag carrying the hex SHA-256 of the registry session a transport post was bound to.
 * ApiClient.postTransport sets it and GuardInterceptor refuses the send when the session header
 * bound at send time no longer hashes to it.
 */
package com.garvenix.orgs.data.remote

class RegistryBinding(val hash: String)
