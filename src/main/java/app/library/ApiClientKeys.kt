/*
 * The install's signing identity as the API knows it: keyId is the SHA-256 of the public key,
 * publicKey its Base64 encoding, instanceHash ties the app scope to this device ("" when the
 * Android ID is unknown) and installHash to this install.
 */
package app.library

data class ApiClientKeys(
    val keyId: String,
    val publicKey: String,
    val instanceHash: String,
    val installHash: String,
)
