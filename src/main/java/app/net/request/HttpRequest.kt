/*
 * Holds an HTTP request's URL, method, headers, optional body and tags keyed by class. Only cache
 * can change after construction. newBuilder starts a RequestBuilder from these values so a changed
 * copy can be made, and toString gives a readable one-line summary.
 */
package app.net.request

import app.builder.RequestBuilder

public class HttpRequest(url: HttpUrl, method: String, headers: Headers, body: RequestBody?, tags: Map<Class<*>, Any>) {
    public val url: HttpUrl

    public val method: String

    public val headers: Headers

    public val body: RequestBody?

    public val tags: Map<Class<*>, Any>

    /**
     * The constructor does not set this, and newBuilder does not carry it over.
     */
    public var cache: CacheControl? = null

    init {
        this.url = url
        this.method = method
        this.headers = headers
        this.body = body
        this.tags = tags
    }

    public fun newBuilder(): RequestBuilder {
        val builder = RequestBuilder(false)
        builder.tags = LinkedHashMap()
        builder.url = this.url
        builder.method = this.method
        builder.body = this.body
        // The tags go into a fresh LinkedHashMap and the headers into their own builder, so later
        // builder edits leave this request unchanged. The body reference is shared.
        builder.tags = if (this.tags.isEmpty()) LinkedHashMap() else LinkedHashMap(this.tags)
        builder.headers = this.headers.newBuilder()
        return builder
    }

    public override fun toString(): String {
        val builder = StringBuilder()
        builder.append("Request{method=")
        builder.append(this.method)
        builder.append(", url=")
        builder.append(this.url)
        // For example, GET with one header A: b prints Request{method=GET, url=...,
        // headers=[A:b]}. With no headers, the headers part is left out.
        if (this.headers.size() != 0) {
            builder.append(", headers=[")
            this.headers.forEachIndexed { index, (name, value) ->
                if (index > 0) {
                    builder.append(", ")
                }

                builder.append(name)
                builder.append(':')
                builder.append(value)
            }

            builder.append(']')
        }

        // Tags appear in the map's own string form, and only when there is at least one.
        if (!this.tags.isEmpty()) {
            builder.append(", tags=")
            builder.append(this.tags)
        }

        builder.append('}')
        return builder.toString()
    }
}
