/*
 * A connected service's proxy: its interface descriptor and the binder calls are sent through.
 */
package remote

import android.os.IBinder

class ServiceProxy(
    val remote: IBinder,
    val descriptor: String,
)
