/*
 * Holds a spend token with its expiry and legacy flag. Two instances are equal only when token,
 * expiry and legacy flag all match, and hashCode combines the same three fields.
 */
package app.reward

class PendingSpend(
    val expires: Long,
    val token: String,
    val legacy: Boolean,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PendingSpend) return false
        if (token != other.token) return false
        if (expires != other.expires) return false
        return legacy == other.legacy
    }

    override fun hashCode(): Int =
        (token.hashCode() * 31 + expires.hashCode()) * 31 + legacy.hashCode()

    override fun toString(): String =
        "Pending(token=$token, expires=$expires, legacy=$legacy)"
}
