/*
 * Attestation variant that carries a single string value.
 */
package app.library

data class Opened(val value: String) : Attestation()
