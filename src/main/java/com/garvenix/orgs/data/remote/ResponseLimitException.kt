/*
 * Thrown by http.awaitResponse when an answer's body is longer than the caller allowed; callers
 * such as ConnectionRouter's health probe tell it apart from a failed connection.
 */
package com.garvenix.orgs.data.remote

import java.io.IOException

class ResponseLimitException(limit: Long) : IOException("Response body over $limit bytes")
