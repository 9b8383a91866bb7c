/*
 * The name the destination sheet shows for a saved document tree: the folder path inside its
 * storage volume, as the tree's document id gives it ("primary:Movies/Films" shows
 * "Movies/Films"). The volume's root has no path and shows the id itself; a string that is no
 * tree uri shows as it is.
 */
package app.download

import android.net.Uri
import android.provider.DocumentsContract

fun String.folderLabel(): String = runCatching {
    val id = DocumentsContract.getTreeDocumentId(Uri.parse(this))
    id.substringAfter(':').ifBlank { id }
}.getOrDefault(this)
