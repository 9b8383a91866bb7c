/*
 * Click handler for one option button. It passes its index to the selection callback, then
 * rebuilds the option buttons from the same list, layout, fallback action and callback.
 */
package app.playback;

import android.view.View;
import android.widget.LinearLayout;

import app.functions.Action;
import app.functions.Function1;
import com.garvenix.orgs.ui.player.PlayerActivity;

import java.util.List;

public final class ChoiceClickListener implements View.OnClickListener {
    public final Function1 action;
    public final int index;
    public final Action fallback;
    public final LinearLayout layout;
    public final List items;
    public final PlayerActivity activity;
    public ChoiceClickListener(final Function1 function1, final int n, final Action action, final LinearLayout linearLayout, final List list, final PlayerActivity playerActivity) {
        super();
        this.action = function1;
        this.index = n;
        this.fallback = action;
        this.layout = linearLayout;
        this.items = list;
        this.activity = playerActivity;
    }

    @Override // android.view.View$OnClickListener
    public final void onClick(final View view) {
        final int[] timerOptions = PlayerActivity.sleepTimerMinutes;
        this.action.invoke(this.index);
        // The rebuild comes after the callback, so it reads whatever state the choice has just
        // changed.
        PlayerActivity.buildOptionButtons(this.fallback, this.layout, this.items, this.activity, this.action);
    }
}
