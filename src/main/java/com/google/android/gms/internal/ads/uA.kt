/*
 * The message helper the player's handlers call: y shows the string resource id as a short toast
 * (expression names the getString call whose result it shows).
 */
package com.google.android.gms.internal.ads

import android.content.Context
import android.widget.Toast

object uA {
    @JvmStatic
    fun y(context: Context, id: Int, expression: String, owner: Context) {
        val text = checkNotNull(context.getString(id)) { expression }
        Toast.makeText(owner, text, Toast.LENGTH_SHORT).show()
    }
}
