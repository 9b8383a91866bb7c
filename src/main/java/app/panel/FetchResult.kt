/*
 * One hop of HttpFetcher.fetch: the response read into memory and the Location header it gave, if
 * any, which the fetch loop resolves against the request's URL to follow a redirect.
 */
package app.panel

class FetchResult(
    val response: DeviceSourceResponse,
    val location: String?,
)
