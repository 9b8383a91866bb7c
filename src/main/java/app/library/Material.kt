/*
 * Plain value holder grouping a key id, a public key and two identifier strings.
 */
package app.library

internal data class Material(
    val keyId: String,
    val publicKeySpki: String,
    val appScopedId: String,
    val installLineage: String,
)
