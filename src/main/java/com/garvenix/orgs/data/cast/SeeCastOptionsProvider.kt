/*
 * Builds cast options. An ad cache config with a 10000 ms step goes into an Ad aimed at the media
 * intent receiver class, and that Ad is passed with a fresh ExpiryPolicy into the returned Action.
 * No extra session providers are offered.
 */
package com.garvenix.orgs.data.cast

import launch.ExpiryPolicy
import options.Action
import app.util2.Ad
import app.util2.AdCache
import android.content.Context
import com.google.android.gms.internal.cast.e_2

class SeeCastOptionsProvider{
    fun getCastOptions(context: Context): Action {
        val expiryPolicy = ExpiryPolicy()
        AdCache().build()
        val adCache = AdCache()
        adCache.stepMs = 10000L
        val config = adCache.build()
        val ad = Ad("com.google.android.gms.cast.framework.media.MediaIntentReceiver", null, null, config, false, true)
        // The throw happens only when Action.DEFAULT_FALLBACK is null, before any Action is built.
        if (Action.DEFAULT_FALLBACK == null) {
            throw NullPointerException("use Optional.orNull() instead of Optional.or(null)")
        }
        return Action("CC1AD845", ArrayList(), false, expiryPolicy, true, ad, true, 0.05000000074505806, false, false, false, ArrayList(), true, false, Action.DEFAULT_BYTE_SINK, Action.DEFAULT_ERROR_CALLBACK)
    }
    fun getAdditionalSessionProviders(context: Context): List<e_2>? {
        return null
    }
}
