/*
 * Handles binder transaction code 1 by reading a Status and a result flag from the parcel,
 * rejecting parcels with leftover bytes, and passing both with the wrapped callback to
 * FormatUtils.deliverStatus.
 */
package app.restore

import android.os.BadParcelableException
import android.os.Parcel
import app.binder.BinderStub
import app.parcel.ParcelHelper
import app.tasks.ClearCredentialCallback
import app.util.FormatUtils
import com.google.android.gms.common.api.Status

class ClearCredentialCallbackStub(
    val callback: ClearCredentialCallback
) : BinderStub(
    "com.google.android.gms.auth.blockstore.restorecredential.internal.IClearRestoreCredentialCallback",
    1
) {
    override fun dispatchTransaction(data: Parcel, code: Int): Boolean {
        // Any other transaction code returns false without reading the parcel.
        if (code != 1) return false
        val status = ParcelHelper.readParcelable(data, Status.CREATOR) as Status
        val hasResult = data.readInt() != 0
        val dataAvail = data.dataAvail()
        // Unread bytes after the two fields make the transaction throw instead of delivering a
        // result.
        if (dataAvail > 0) {
            throw BadParcelableException("Parcel data not fully consumed, unread size: $dataAvail")
        }
        FormatUtils.deliverStatus(status, hasResult, callback)
        return true
    }
}
