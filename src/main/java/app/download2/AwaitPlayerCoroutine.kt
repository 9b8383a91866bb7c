/*
 * Suspends the caller until the await call on the fragment's events returns.
 */
package app.download2

suspend inline fun awaitPlayerCoroutine(
    fragment: DownloadsFragment
): Unit {
    fragment.events
        .await()
}
