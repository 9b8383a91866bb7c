/*
 * The app's own identity as its requests name it. ApiClient sends userAgent (capped at 200
 * characters) as the User-Agent of every request; the version matches the X-KC-App-Version headers.
 */
package com.garvenix.orgs.data.remote

import android.os.Build

object AppIdentity {

    val userAgent: String
        get() {
            val release = (Build.VERSION.RELEASE ?: "").trim()
            val model = (Build.MODEL ?: "").trim()
            return "GarveNix/5.84 (161; Android $release; $model)".filter { it >= ' ' && it != '\u007f' }
        }
}
