/*
 * Where the update descriptor is looked up: the configured site URL reduced to its public https
 * origin (UpdateSecurity.publicOrigin, which also keeps it off the panel's host), and the
 * descriptor file under that origin.
 */
package app.update

internal object FilterState {
    const val DESCRIPTOR_PATH = "/update.json"

    fun descriptorUrl(configured: String, panelOrigin: String): String =
        UpdateSecurity.publicOrigin(configured, panelOrigin)

    fun descriptorRequestUrl(origin: String): String = origin + DESCRIPTOR_PATH
}
