/*
 * Written from its one caller, MediaScanListener kind 0 (the scan callback ExportPublisher hands to
 * MediaScannerConnection): the set of paths whose media scan is still pending.
 */
package app.download

import java.util.concurrent.ConcurrentHashMap

object MediaScanTracker {
    @JvmField
    val pending: MutableSet<String> = ConcurrentHashMap.newKeySet()
}
