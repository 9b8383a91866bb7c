package app.adservices

import android.os.Build
import android.os.ext.SdkExtensions

/** The extension version that carries ad services on API 31 and 32, 0 on other levels. */
object SdkVersionHelper {
    fun adServicesVersion(): Int =
        if (Build.VERSION.SDK_INT == 31 || Build.VERSION.SDK_INT == 32) SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S) else 0
}
