package V

import android.view.View
import android.view.ViewGroup
import kotlin.jvm.internal.Lambda

/** Returns an iterator over the children of a view group, or null for any other view. */
class T_2(arity: Int) : Lambda<U_2?>(arity), Function1<View, U_2?> {
    override fun invoke(p1: View): U_2? {
        return (p1 as? ViewGroup)?.let {
            U_2(0, it)
        }
    }

    companion object {
        @JvmField
        val I = T_2(1)
    }
}
