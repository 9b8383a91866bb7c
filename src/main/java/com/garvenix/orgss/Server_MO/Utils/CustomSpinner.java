/*
 * Tracks whether the spinner's dropdown is open and reports opening and closing to an optional
 * SpinnerEventsListener. performClick marks it open and fires the open event, and the next gain of
 * window focus while it is marked open clears the flag and fires the close event.
 */
package com.garvenix.orgss.Server_MO.Utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

import core.SpinnerEventsListener;

public class CustomSpinner extends AppCompatSpinner {
    /**
     * True from a click until focus comes back, so a focus gain with no click before it fires no
     * close event.
     */
    public boolean opened = false;

    public void setSpinnerEventsListener(SpinnerEventsListener listener) {
        spinnerEventsListener = listener;
    }

    public SpinnerEventsListener spinnerEventsListener;


    public CustomSpinner(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    // Regaining window focus after a click means the dropdown was closed.
    @Override
    public final void onWindowFocusChanged(boolean b) {
        if (b&&opened) {
            opened = false;
            if (spinnerEventsListener!=null)
                spinnerEventsListener.onSpinnerClosed();
        }
    }

    @Override
    public final boolean performClick() {
        // Set before super.performClick() so the flag is already true when the dropdown takes
        // focus away.
        opened = true;
        if (spinnerEventsListener!=null)
            spinnerEventsListener.onSpinnerOpened();
        return super.performClick();
    }
}
