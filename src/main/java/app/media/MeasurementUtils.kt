package app.media

import android.os.Bundle
import com.google.android.gms.internal.measurement.L_2

/** Helpers of the measurement host. */
class MeasurementUtils(@JvmField val owner: MeasurementHost) {
    /**
     * Hands bytes to a caller's callback under the key "r"; a callback that fails is logged, not
     * thrown.
     */
    fun sendBytes(callback: L_2?, bytes: ByteArray?) {
        val bundle = Bundle()
        bundle.putByteArray("r", bytes)
        try {
            callback?.onResult(bundle)
        } catch (e: Exception) {
            owner.logger.error.writeWith(e, "Error returning byte array to wrapper")
        }
    }
}
