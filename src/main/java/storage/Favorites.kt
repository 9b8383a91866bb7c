/*
 * The ids on the user's list as the server last answered them, kept per account.
 */
package storage

object Favorites {
    private fun key(): String = Prefs.userKey("my_list_ids")

    @JvmStatic
    fun contains(id: String): Boolean = Prefs.sp.getStringSet(key(), emptySet())!!.contains(id)

    @JvmStatic
    fun set(id: String, saved: Boolean) {
        val ids = HashSet(Prefs.sp.getStringSet(key(), emptySet())!!)
        if (saved) ids.add(id) else ids.remove(id)
        Prefs.sp.edit().putStringSet(key(), ids).apply()
    }
}
