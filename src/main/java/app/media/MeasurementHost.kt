package app.media

import android.content.Context

/**
 * The measurement side of the app: its log, its helpers and its client of the measurement
 * service, made once per process and handed out by [get].
 */
class MeasurementHost(@JvmField val context: Context) {
    @JvmField val logger = MeasurementLog("FA")
    @JvmField val utils = MeasurementUtils(this)
    private val serviceClient = ServiceClient(this)

    fun getServiceClient(): ServiceClient = serviceClient

    companion object {
        @Volatile
        private var instance: MeasurementHost? = null

        @JvmStatic
        fun get(context: Context): MeasurementHost =
            instance ?: synchronized(this) {
                instance ?: MeasurementHost(context.applicationContext).also { instance = it }
            }

        /** A component used before it was made is a programming error. */
        @JvmStatic
        fun checkComponent(component: Any?) {
            if (component == null) throw IllegalStateException("Component not created")
        }

        @JvmStatic
        fun checkNotNull(value: Any?) {
            if (value == null) throw NullPointerException("null reference")
        }
    }
}
