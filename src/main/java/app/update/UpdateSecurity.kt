/*
 * Checks URLs, hosts, signer lists and upgrade steps, and throws UpdateException codes on failure.
 * toPublicOriginUri is the base check. publicOrigin builds on it to turn a URL into a normalized
 * https origin. checkUpgrade uses validateSigners to compare an artifact with the installed
 * package.
 */
package app.update

import java.net.URI
import java.util.Locale

internal object UpdateSecurity {
    const val PACKAGE_NAME = "com.garvenix.orgss"
    val SHA256_PATTERN = Regex("[a-f0-9]{64}")
    val PACKAGE_NAME_PATTERN = Regex("[a-z0-9](?:[a-z0-9.-]{0,251}[a-z0-9])?")

    /**
     * Accepts only https URLs that have a host and no user info, query or fragment, on the default
     * port. For example, ":443" passes and ":8443" fails.
     */
    fun toPublicOriginUri(value: String): URI {
        if (
            value.length !in 1..500 ||
            value != value.trim() ||
            value.any { it <= ' ' || it == '\\' || it == '\u007f' }
        ) {
            throw UpdateException("public_origin_unavailable")
        }
        val uri = try {
            URI(value)
        } catch (_: Exception) {
            throw UpdateException("public_origin_unavailable")
        }
        if (
            !uri.scheme.equals("https", ignoreCase = true) ||
            uri.host.isNullOrBlank() ||
            uri.rawUserInfo != null ||
            uri.rawQuery != null ||
            uri.rawFragment != null ||
            uri.port !in intArrayOf(-1, 443)
        ) {
            throw UpdateException("public_origin_unavailable")
        }
        return uri
    }

    /**
     * The host must be a dotted name whose labels are 1 to 63 characters with no edge hyphens. It
     * must not be a numeric IP or a .local or .localhost name. It must also differ from a valid
     * panel host.
     */
    fun publicOrigin(configured: String, panel: String): String {
        val host = toPublicOriginUri(configured).host.lowercase(Locale.US)
        val labels = host.split('.')
        val publicName = host.matches(PACKAGE_NAME_PATTERN) &&
            host.contains('.') &&
            labels.all {
                it.length in 1..63 && !it.startsWith('-') && !it.endsWith('-')
            }
        val internalName = host.endsWith(".local") || host.endsWith(".localhost")
        val panelHost =
            runCatching { toPublicOriginUri(panel).host.lowercase(Locale.US) }.getOrNull()
        if (
            !publicName ||
            host.all { it in '0'..'9' || it == '.' } ||
            internalName ||
            panelHost == null ||
            host == panelHost
        ) {
            throw UpdateException("public_origin_unavailable")
        }
        return "https://$host"
    }

    /**
     * Checks run in a fixed order: package, then version, then signers.
     */
    fun checkUpgrade(value: UpdateArtifact, installed: UpdatePackage) {
        if (
            installed.packageName != PACKAGE_NAME ||
            installed.versionCode < 1 ||
            value.packageName != installed.packageName
        ) throw UpdateException("package_mismatch")
        if (value.versionCode <= installed.versionCode) {
            throw UpdateException("already_current")
        }
        // The lists are compared in order, so the same signers in a different order fail.
        if (
            validateSigners(value.currentSigners) !=
            validateSigners(installed.currentSigners)
        ) throw UpdateException("signature_incompatible")
    }

    /**
     * Returns a copy, so later changes to the input list do not affect it.
     */
    fun validateSigners(signers: List<String>): List<String> {
        if (signers.isEmpty() || signers.size > 8 || signers.any {
                !SHA256_PATTERN.matches(it)
            } || signers.distinct().size != signers.size
        ) throw UpdateException("signature_unavailable")
        return signers.toList()
    }
}
