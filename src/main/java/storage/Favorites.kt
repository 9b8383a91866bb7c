/*
 * Whether a title is on the user's list: LibraryStorage's saved items, the list MyListActivity
 * shows and the favourite toggles write.
 */
package storage

import app.library.LibraryStorage

object Favorites {
    @JvmStatic
    fun contains(id: String): Boolean = LibraryStorage.isSavedItem(id)
}
