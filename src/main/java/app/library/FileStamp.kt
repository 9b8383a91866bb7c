/*
 * measure compares two stamps by data-class equality to detect file changes.
 */
package app.library

data class FileStamp(
	val identity:
	String,
	val updatedAt:
	Long,
	val size: Long,
	val modifiedAt: Long,
	val split: Boolean,
) {
	override fun toString(): String =
		"Stamp(identity=$identity, updatedAt=$updatedAt, size=$size, modifiedAt=$modifiedAt, split=$split)"
}
