/*
 * Identifies an account by id and generation, and namespaces preference keys by that account. Two
 * Owners are equal only when both id and generation match, so a new generation of the same id
 * counts as a different owner.
 */
package app.library

import java.security.MessageDigest

class Owner(
    val generation: Long,
    val id: String
) {
    // Guests share one prefix; other ids are keyed by the hex SHA-256 hash of the id
    val prefKey: String = "account_v2_"+ if (id.isBlank()) "guest_" else MessageDigest.getInstance("SHA-256").digest(id.toByteArray()).joinToString("") { "%02x".format(it) }+ "_"

    /**
     * True only when the stored user_id, read as empty when absent, equals id and generation
     * equals sessionGeneration.
     */
    fun isCurrentUser(): Boolean = id == (SessionStore.sp.getString("user_id", "") ?: "") && generation == SessionStore.sessionGeneration
    /**
     * Example: for a blank id, pk("x") gives "account_v2_guest_x".
     */
    fun pk(key: String): String  = StringBuilder().also { it.append(prefKey); it.append(key) }.toString()

    override fun equals(other: Any?): Boolean = this === other || other is Owner && id == other.id && generation == other.generation
    override fun hashCode(): Int = 31 * id.hashCode() + generation.hashCode()
    override fun toString(): String = "Owner(id=$id, generation=$generation)"
}
