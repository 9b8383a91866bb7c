/*
 * A stream request (url, quality label, headers) under the name MediaLoadCoroutine uses:
 * app.extractor.StreamSource, which buildMediaRequest takes.
 */
package app.stream

typealias StreamRequest = app.extractor.StreamSource
