/*
 * Plain value pairing a string id with a Long epoch; equality compares both fields.
 */
package app.library

internal data class DeletedEpoch(val id: String, val epoch: Long)
