package app.adservices

import android.os.Build
import android.os.ext.SdkExtensions

/** The version of the ad services extension on this device, 0 where there is none. */
object SdkExtensionVersion {
    fun extensionVersion(): Int =
        if (Build.VERSION.SDK_INT >= 30) SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES) else 0
}
