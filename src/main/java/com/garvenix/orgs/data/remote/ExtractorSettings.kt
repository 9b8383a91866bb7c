/*
 * Request tag (okhttp Request.tag) that marks a comment/like POST as one RegistryGuard.intercept
 * may send once more after a registry rejection and a fresh registration.
 */
package com.garvenix.orgs.data.remote

class ExtractorSettings
