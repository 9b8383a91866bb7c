/*
 * The update files' names for the storage role of TaggedHolder (kind 9): its root directory and
 * the removal of a session's files.
 */
package app.update

import app.core.holder.TaggedHolder
import java.io.File

internal val TaggedHolder.directory: File get() = payload as File

internal fun TaggedHolder.remove(session: SavedUpdate?) = clearState(session)
