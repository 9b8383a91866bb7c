/*
 * A four-view row or dialog binding: H is the root (or first view), I, J and K the children the
 * caller looked up; each user casts the slot to the view type its layout holds.
 */
package com.google.android.gms.internal.ads

import android.view.View

class xc() {
    @JvmField var H: View? = null
    @JvmField var I: View? = null
    @JvmField var J: View? = null
    @JvmField var K: View? = null

    constructor(h: View, i: View, j: View, k: View) : this() {
        H = h
        I = i
        J = j
        K = k
    }
}
