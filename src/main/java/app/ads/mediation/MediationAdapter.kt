/*
 * An ad network's adapter for mediation: initialize starts its SDK with the app's context (in an
 * ObjectHandle) and reports the outcome to the listener.
 */
package app.ads.mediation

import app.dynamic.ObjectHandle
import com.google.android.gms.internal.ads.Mc

interface MediationAdapter {
    fun initialize(context: ObjectHandle, listener: Mc?, configurations: List<Any?>?)
}
