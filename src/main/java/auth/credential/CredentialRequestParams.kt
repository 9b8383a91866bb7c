/*
 * Builds two Credential Manager request bundles, a primary and a fallback, from the same server
 * client id and optional nonce. Both are marked as allowing auto-select with a type priority of
 * 2000, so the pair stays identical.
 */
package auth.credential

import android.os.Bundle
import util.PreconditionUtils

class CredentialRequestParams {
    val serverClientId: String
    val nonce: String?

    val requestBundle: Bundle
    val fallbackBundle: Bundle
    val extraScopes: Set<String> = emptySet()

    constructor(serverClientId: String, nonce: String?) {
        val bundle = PreconditionUtils.createCredentialBundle(serverClientId, nonce)
        val fallbackBundle = PreconditionUtils.createCredentialBundle(serverClientId, nonce)
        this.serverClientId = serverClientId
        this.nonce = nonce
        this.requestBundle = bundle
        this.fallbackBundle = fallbackBundle
        // The check runs only after both bundles are built and the fields assigned, so an empty id
        // still reaches createCredentialBundle before the IllegalArgumentException is thrown.
        require(serverClientId.isNotEmpty()) { "serverClientId should not be empty" }
        bundle.putBoolean("androidx.credentials.BUNDLE_KEY_IS_AUTO_SELECT_ALLOWED", true)
        fallbackBundle.putBoolean("androidx.credentials.BUNDLE_KEY_IS_AUTO_SELECT_ALLOWED", true)
        bundle.putInt("androidx.credentials.BUNDLE_KEY_TYPE_PRIORITY_VALUE", 2000)
        fallbackBundle.putInt("androidx.credentials.BUNDLE_KEY_TYPE_PRIORITY_VALUE", 2000)
    }
}
