/*
 * A byte count as the downloads screen shows it (DownloadItemActionHandler's storage menu):
 * ChannelCopier.formatBytes.
 */
package app.download

fun formatSize(bytes: Long): String = ChannelCopier.formatBytes(bytes)
