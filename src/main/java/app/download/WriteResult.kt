/*
 * How DownloadHelpers.writeDurably ended: COMMITTED once the bytes are synced to disk and the
 * write is finished, FAILED when any step threw.
 */
package app.download

enum class WriteResult {
    COMMITTED,
    FAILED,
}
