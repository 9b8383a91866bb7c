/*
 * Thrown where a request would reach an address or scheme the network policy refuses (a private
 * address, a downgrade to plain http, too many redirects). An IOException, so OkHttp interceptors
 * and Glide fetchers report it as a failed request.
 */
package app.panel

import java.io.IOException

class NetworkPolicyRejectedException : IOException()
