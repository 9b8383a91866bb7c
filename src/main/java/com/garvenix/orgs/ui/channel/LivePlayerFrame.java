/*
 * The root of the live player views (LivePlayerBinding): a FrameLayout that remembers whether the
 * player is shown fullscreen and whether its controls are collapsed to the compact bar, for the
 * screens and the presenter that read those states.
 */
package com.garvenix.orgs.ui.channel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class LivePlayerFrame extends FrameLayout {
    private boolean fullscreen;
    private boolean collapsed;

    public LivePlayerFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean getFullscreen() {
        return fullscreen;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public boolean getCollapsed() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }
}
