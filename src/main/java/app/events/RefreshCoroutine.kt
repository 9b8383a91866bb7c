/*
 * Returns the measurement API status fetched from the repository's source.
 */
package app.events

suspend fun Repository.refreshCoroutine() = source.getMeasurementApiStatus()
