/*
 * How the app's traffic reaches its servers: DEFAULT straight through the network's own resolver
 * and route, WARP through Cloudflare WARP (the connection probe's trace says so), UNKNOWN when a
 * probe could not tell.
 */
package app.net.request

enum class ResolverMode { DEFAULT, WARP, UNKNOWN }
