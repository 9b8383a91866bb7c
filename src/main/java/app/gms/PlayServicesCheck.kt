package app.gms

import android.content.Context
import com.google.android.gms.common.GoogleApiAvailabilityLight

/** Whether Play services is on the device and at least a given version; 0 means usable. */
class PlayServicesCheck private constructor() {
    fun availabilityStatus(context: Context, minVersion: Int): Int =
        GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context, minVersion)

    companion object {
        @JvmField
        val shared = PlayServicesCheck()
    }
}
