/*
 * The last integrity report SessionStore built, with the elapsedRealtime it was built at.
 */
package app.library

import org.json.JSONObject

internal class CachedIntegrityReport(val createdAt: Long, val report: JSONObject)
