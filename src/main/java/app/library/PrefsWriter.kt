/*
 * Deferred write to account-scoped preferences: mode 0 stores the resume episode id, mode 1 the
 * resume text, and any other mode adds the value to the watched-episodes set.
 */
package app.library

internal class PrefsWriter(
    private val value: String,
    private val mode: Int,
) : () -> Unit {
    override fun invoke() = when (mode) {
        0 -> SessionStore.sp.edit().putString(SessionStore.accountKey("resume_episode_id"), value).apply()
        1 -> SessionStore.sp.edit().putString(SessionStore.accountKey("resume_text"), value).apply()
        else -> {
            // Read-modify-write joined by the U+0001 character. Adding an id that is already
            // present leaves the set unchanged.
            val watched = SessionStore.getWatchedEpisodes().toMutableSet()
            watched.add(value)
            SessionStore.sp.edit().putString(
                SessionStore.accountKey("watched_episodes"),
                watched.joinToString("\u0001"),
            ).apply()
        }
    }
}
