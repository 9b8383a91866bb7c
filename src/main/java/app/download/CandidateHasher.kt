/*
 * Derives a SHA-256 hex fingerprint of a URL plus a fixed set of request headers. It hashes a
 * fixed domain string, then the URL, then the kept headers in key order, each as a length-prefixed
 * value.
 */
package app.download

import java.security.MessageDigest
import java.util.Locale

internal object CandidateHasher {
    val allowedHeaders = setOf("user-agent", "referer", "origin", "accept", "accept-language", "cookie")

    fun computeCandidateHash(url: String, headers: Map<String, String>): String {
        val safeHeaders = linkedMapOf<String, String>()
        headers.forEach { (key, value) ->
            val lower = key.lowercase(Locale.ROOT)
            // Keys are lowercased, so names that differ only in case collide and the last one
            // iterated wins. Blank values and values containing CR or LF are dropped.
            if (lower in allowedHeaders && value.isNotBlank() && !value.any { it == '\r' || it == '\n' }) {
                safeHeaders[lower] = value
            }
        }
        val digest = MessageDigest.getInstance("SHA-256")
        update(digest, "SD-DOWNLOAD-CANDIDATE-V1")
        update(digest, url)
        safeHeaders.toSortedMap().forEach { (key, value) ->
            update(digest, key)
            update(digest, value)
        }
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    // Prefixes each value with its byte length so that neighbouring values cannot run into each other
    fun update(digest: MessageDigest, value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        // For example "é" is sent as "2:" followed by its two UTF-8 bytes.
        digest.update("${bytes.size.toString(10)}:".toByteArray(Charsets.US_ASCII))
        digest.update(bytes)
    }
}
