/*
 * Builds a BottomSheetDialog on a Material Components themed context and gives it a plain content
 * view. It then calls the listener's onShow directly with that dialog, without ever showing it.
 * The test checks that afterwards the dialog's behavior is expanded, skips the collapsed state and
 * can be hidden.
 */
package app.auth

import android.view.ContextThemeWrapper
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A sheet opened with the show listener comes up fully expanded and never stops half-open. */
@RunWith(RobolectricTestRunner::class)
class BottomSheetShowListenerTest {
    @Test
    fun showingExpandsTheSheetAndSkipsTheCollapsedState() {
        val context = ContextThemeWrapper(
            RuntimeEnvironment.getApplication(),
            com.google.android.material.R.style.Theme_MaterialComponents_DayNight,
        )
        val dialog = BottomSheetDialog(context)
        dialog.setContentView(View(context))
        // The listener is constructed with 6 and the dialog itself, and onShow receives the same
        // dialog.
        BottomSheetShowListener(6, dialog).onShow(dialog)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, dialog.behavior.state)
        assertTrue(dialog.behavior.skipCollapsed)
        assertTrue(dialog.behavior.isHideable)
    }
}
