package app.download2

import android.content.Context
import android.net.Uri
import app.download.ChannelCopier

/** Checks whether the document tree at [treeUri] is usable. */
internal suspend fun readDocumentPath(context: Context, treeUri: Uri): Boolean =
    ChannelCopier.isUsableTree(context, treeUri.toString())
