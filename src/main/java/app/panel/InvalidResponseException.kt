/*
 * Thrown where an answer arrives but does not have the form the reader expects (a missing or
 * mistyped field, an oversized value, a bad content type). An IOException, so OkHttp interceptors
 * and Glide fetchers report it as a failed request; callers that walk a cause chain stop at it.
 */
package app.panel

import java.io.IOException

class InvalidResponseException : IOException()
