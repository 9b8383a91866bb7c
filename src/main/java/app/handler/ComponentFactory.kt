/*
 * Implements two interfaces on one class whose kind picks the behaviour, with no target object.
 * apply converts a Cue to a Bundle (kind 2) and back (kind 1); the Bundle written by kind 2 is
 * what kind 1 reads. The insets listener pads a sheet's bottom whatever the kind.
 */
package app.handler

import android.os.Bundle
import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.text.Cue

class ComponentFactory(val kind: Int) : com.google.common.base.Function<Any?, Any?>,
    OnApplyWindowInsetsListener {

    override fun apply(o: Any?): Any? {
        when (kind) {
            // Rebuilds a Cue from a Bundle: the text and its spans, two alignments, a bitmap
            // (parcelled or as PNG bytes), and numeric fields whose missing keys fall back to
            // defaults.
            1 -> return Cue.fromBundle(o as Bundle)
            // Writes a Cue into a Bundle that kind 1 can read back, its bitmap as PNG bytes.
            else -> return (o as Cue).toSerializableBundle()
        }
    }

    /**
     * Pads only the bottom, by the system bars' bottom inset, whatever the kind, and returns x0
     * unchanged.
     */
    override fun onApplyWindowInsets(view: View, x0: WindowInsetsCompat): WindowInsetsCompat {
        val f = x0.getInsets(WindowInsetsCompat.Type.systemBars())
        view.setPadding(0, 0, 0, f.bottom)
        return x0
    }
}
