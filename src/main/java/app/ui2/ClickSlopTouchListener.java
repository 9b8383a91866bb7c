/*
 * Turns raw touches on a text view into clicks on a badge region, keeping the press state on the
 * shared NameBadgeAttacher rather than in this listener. A down that lands on the badge, as judged
 * by isTouchOnBadge, starts a press and records where it began. Moving past the system touch slop,
 * or a cancel, ends the press. An up still over the badge fires onClick. The return value tells
 * the view whether this listener consumed the event.
 */
package app.ui2;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

public final class ClickSlopTouchListener implements View.OnTouchListener {
    public final NameBadgeAttacher owner;
    public final TextView view;

    public ClickSlopTouchListener(NameBadgeAttacher nameBadgeAttacher, TextView textView) {
        this.owner = nameBadgeAttacher;
        this.view = textView;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent event) {
        int actionMasked = event.getActionMasked();
        NameBadgeAttacher nameBadgeAttacher = this.owner;
        TextView textView = this.view;
        boolean z;
        // Action codes are 0 down, 1 up, 2 move and 3 cancel. Any other action leaves z false, so
        // the event is not consumed.
        if (actionMasked != 0) {
            z = false;
            if (actionMasked != 1) {
                if (actionMasked != 2) {
                    if (actionMasked == 3) {
                        z = nameBadgeAttacher.pressed;
                        nameBadgeAttacher.pressed = false;
                    }
                } else {
                    z = nameBadgeAttacher.pressed;
                    float touchSlop = ViewConfiguration.get(textView.getContext()).getScaledTouchSlop();
                    // Either axis alone can end the press. With a slop of 16 px and a down at (10,
                    // 10), a move to (27, 10) clears pressed because 17 > 16. This move is still
                    // consumed, because z was read before the reset.
                    if (Math.abs(event.getX() - nameBadgeAttacher.downX) > touchSlop || Math.abs(event.getY() - nameBadgeAttacher.downY) > touchSlop) {
                        nameBadgeAttacher.pressed = false;
                    }
                }
            } else {
                // The up counts only if the press survived and the finger is still on the badge.
                // pressed is reset in every case so the next gesture starts clean, and a detached
                // view gets no click.
                boolean z2 = nameBadgeAttacher.pressed && nameBadgeAttacher.isTouchOnBadge(textView, event);
                z = nameBadgeAttacher.pressed;
                nameBadgeAttacher.pressed = false;
                if (z2 && textView.isAttachedToWindow()) {
                    nameBadgeAttacher.onClick.invoke(textView);
                }
            }
        } else {
            // The down decides whether this gesture belongs to the badge. Returning false here
            // lets the text view handle touches that land outside the badge.
            nameBadgeAttacher.pressed = nameBadgeAttacher.isTouchOnBadge(textView, event);
            nameBadgeAttacher.downX = event.getX();
            nameBadgeAttacher.downY = event.getY();
            z = nameBadgeAttacher.pressed;
        }
        return z;
    }
}
