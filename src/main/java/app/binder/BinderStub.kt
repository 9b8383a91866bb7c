package app.binder

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

/**
 * The local side of a Play services callback interface: a transaction above the system range is
 * checked against [descriptor] and handed to [dispatchTransaction].
 */
abstract class BinderStub(private val descriptor: String, private val version: Int) : Binder(), IInterface {
    init {
        attachInterface(this, descriptor)
    }

    override fun asBinder(): IBinder = this

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code > LAST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(descriptor)
        return dispatchTransaction(data, code)
    }

    /** Handles one transaction; false when the code is not one this interface knows. */
    abstract fun dispatchTransaction(data: Parcel, code: Int): Boolean
}
