/*
 * Holds an untyped ordered map together with a nullable referer string kept apart from it.
 */
package app.panel

data class Split(val ordinary: LinkedHashMap<*, *>, val utf8Referer: String?)
