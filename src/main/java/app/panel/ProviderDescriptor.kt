/*
 * Describes a provider by priority, origin and optional id, name and image.
 */
package app.panel

class ProviderDescriptor(
    val priority: Int,
    val providerId: String?,
    val providerName: String?,
    val origin: String,
    val imageUrl: String?,
)
