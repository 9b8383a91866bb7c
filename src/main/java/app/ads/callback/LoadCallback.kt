package app.ads.callback

/** Told how an ad load ended. */
typealias LoadCallback = com.google.android.gms.ads.AdLoadCallback<*>
