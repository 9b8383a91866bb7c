/*
 * Produces one dependency or side effect for each integer kind: a repository, monotonic
 * timestamps, preset OkHttp clients, a random ID, a network-policy reset or a session snapshot.
 * invoke builds a new value on each call and returns Any?, so callers cast the result. Every
 * client goes through useTrustedTls, so installTrustedRoots must run first for the client to carry
 * the bundled roots.
 * Not kept (no file builds it): kind 0, another version's RemoteRepository built from RemoteDefaults, ClockProvider and RequestHook, which no file holds.
 */
package com.garvenix.orgs.data.remote

import android.os.SystemClock

import app.ads.AdManager
import app.ads.SessionRegistry
import app.artwork.PublicAddressInterceptor
import app.network.policy.NetworkPolicyManager
import app.panel.UriValidator
import app.player.support.TypedHolder

import java.net.Proxy
import java.util.UUID
import java.util.concurrent.TimeUnit

import okhttp3.CookieJar
import okhttp3.OkHttpClient

internal class DependencyFactory(private val kind: Int) : () -> Any? {

    override fun invoke(): Any? =
        when (kind) {
            // Milliseconds since boot, counting deep sleep.
            1 -> SystemClock.elapsedRealtime()
            // Short limits: 2 s to connect, 2.5 s per read and 5 s for the whole call; redirects
            // come back to the caller unfollowed.
            2 ->
                // One client per provider, each resolving through that provider.
                DnsOverHttpsResolver.providers.associateWith { provider ->
                    OkHttpClient.Builder()
                        .proxy(Proxy.NO_PROXY)
                        .dns(TypedHolder(13, provider))
                        .followRedirects(false)
                        .followSslRedirects(false)
                        .retryOnConnectionFailure(true)
                        .connectTimeout(2000L, TimeUnit.MILLISECONDS)
                        .readTimeout(2500L, TimeUnit.MILLISECONDS)
                        .callTimeout(5000L, TimeUnit.MILLISECONDS)
                        .useTrustedTls()
                        .build()
                }
            // Monotonic milliseconds from an arbitrary origin, not wall-clock time: 5,000,000,000
            // ns gives 5000.
            3 -> System.nanoTime() / 1000000L
            // A fresh random 36-character UUID on each call.
            4 -> UUID.randomUUID().toString()
            // The 25 s call timeout bounds the whole exchange, DNS lookups through ProviderDns
            // included.
            5 ->
                OkHttpClient.Builder()
                    .dns(DnsOverHttpsResolver)
                    .connectTimeout(8L, TimeUnit.SECONDS)
                    .readTimeout(15L, TimeUnit.SECONDS)
                    .writeTimeout(15L, TimeUnit.SECONDS)
                    .callTimeout(25L, TimeUnit.SECONDS)
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .useTrustedTls()
                    .build()
            // Clears the last result, the pending check and the checks, and bumps generation, all
            // before refresh runs, so refresh starts from empty state with a new generation
            // number.
            6 -> {
                NetworkPolicyManager.lastResult = null
                NetworkPolicyManager.lastCheckedAt = 0L
                NetworkPolicyManager.checks.reset()
                NetworkPolicyManager.pendingCheck = null
                NetworkPolicyManager.generation += 1L
                NetworkPolicyManager.refresh()
                Unit
            }
            7 -> System.nanoTime() / 1000000L
            // Follows redirects and sets no call timeout, so only the per-step timeouts limit a
            // request.
            8 ->
                OkHttpClient.Builder()
                    .dns(HttpsDns)
                    .connectTimeout(15L, TimeUnit.SECONDS)
                    .readTimeout(25L, TimeUnit.SECONDS)
                    .writeTimeout(15L, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .useTrustedTls()
                    .build()
            9 -> Unit
            // No proxy, no cookies and unfollowed redirects; every request also passes through
            // PublicAddressInterceptor as an application interceptor.
            10 ->
                OkHttpClient.Builder()
                    .dns(UriValidator.dns)
                    .proxy(Proxy.NO_PROXY)
                    .cookieJar(CookieJar.NO_COOKIES)
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .connectTimeout(5L, TimeUnit.SECONDS)
                    .readTimeout(8L, TimeUnit.SECONDS)
                    .addInterceptor(PublicAddressInterceptor())
                    .useTrustedTls()
                    .build()
            11 -> {
                // Touch the object so it is initialised.
                AdManager
                Unit
            }
            // Same as kind 11 but returns true.
            12 -> {
                // Touch the object so it is initialised.
                AdManager
                true
            }
            else -> SessionRegistry.snapshot()
        }
}

// Uses the bundled-root TLS setup when it has been installed.
private fun OkHttpClient.Builder.useTrustedTls(): OkHttpClient.Builder {
    // Both values come from one Configuration, and tlsConfig is never reset to null, so they are
    // either both set or both null.
    val factory = TrustedTlsProvider.getSocketFactory()
    val manager = TrustedTlsProvider.getTrustManager()
    if (factory != null && manager != null) {
        sslSocketFactory(factory, manager)
    }
    return this
}
