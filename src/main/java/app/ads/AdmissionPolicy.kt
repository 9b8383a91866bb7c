/*
 * Pairs a binding name with a flag saying whether it is required.
 */
package app.ads

internal data class AdmissionPolicy(
    val binding: String,
    val required: Boolean,
)
