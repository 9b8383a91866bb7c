/*
 * Resolves a hostname to the addresses a connection may use; ConfigValueProvider's public-address
 * rule answers it (UriValidator.sharedPool).
 */
package app.net.request

import java.net.InetAddress

interface AddressResolver {
    fun resolve(hostname: String): List<InetAddress>
}
