/*
 * The key under which a catalog content revision is compared and stored: the revision a server
 * answer, a push or the settings give, trimmed; a missing one is the empty key.
 */
package app.util

object Revisions {
    fun revisionKey(value: String?): String = value?.trim().orEmpty()
}
