/*
 * LinearLayout subclass that overrides only its accessibility class name.
 */
package app.home;

import android.content.Context;
import android.widget.LinearLayout;

// Reported to accessibility services as a button
public final class ButtonLayout extends LinearLayout {
    @Override
    public final CharSequence getAccessibilityClassName() {
        return "android.widget.Button";
    }

    /**
     * Only the Context constructor exists, so this view is built in code; XML inflation would need
     * a (Context, AttributeSet) constructor.
     */
    public ButtonLayout(Context context) {
        super(context);
    }
}
