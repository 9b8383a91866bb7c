package com.google.android.gms.internal.measurement

/**
 * Checks the server's reply to a diagnostics upload: it must report success for contract 1, carry
 * the server time, and account for every event sent as either accepted or a duplicate.
 */
object d2_2 {
    @JvmStatic
    fun a(success: Any?, contract: Any?, accepted: Any?, duplicate: Any?, serverTime: Any?, sent: Int): Boolean {
        if (success != true) return false
        if ((contract as? Number)?.toInt() != 1) return false
        if (serverTime !is Number) return false
        val acceptedCount = (accepted as? Number)?.toInt() ?: return false
        val duplicateCount = (duplicate as? Number)?.toInt() ?: 0
        return acceptedCount >= 0 && duplicateCount >= 0 && acceptedCount + duplicateCount == sent
    }
}
