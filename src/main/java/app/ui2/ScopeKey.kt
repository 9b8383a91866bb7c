/*
 * Immutable key compared by generation, origin and user, printed as Scope(...).
 */
package app.ui2

/** Identifies a scope by its generation, origin and user. */
data class ScopeKey(
    val generation: Long,
    val origin: String,
    val user: String
) {
    override fun toString(): String = "Scope(generation=$generation, origin=$origin, user=$user)"
}
