/*
 * Percent-encoding as JavaScript's encodeURIComponent does it: UTF-8 bytes, with letters, digits
 * and - _ . ! ~ * ' ( ) left as they are. ApiClient.toQueryString encodes keys and values with it.
 */
package com.garvenix.orgs.data.remote

object CryptoEngine {

    private const val UNRESERVED = "-_.!~*'()"

    fun encodeURIComponent(value: String): String {
        val out = StringBuilder(value.length)
        for (byte in value.toByteArray(Charsets.UTF_8)) {
            val c = (byte.toInt() and 0xff).toChar()
            if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || UNRESERVED.indexOf(c) >= 0) {
                out.append(c)
            } else {
                out.append('%').append("%02X".format(byte.toInt() and 0xff))
            }
        }
        return out.toString()
    }
}
