/*
 * A callable action bound to one MainActivity, with actionId choosing the behavior. Every branch
 * except 2 returns the shared r7.j_2.a value.
 */
package app.jobs;

import com.garvenix.orgs.ui.MainActivity;

import app.voice.PromoManager;

public final class MainActivityAction implements kotlin.jvm.functions.Function0 {
    public final MainActivity activity;

    public MainActivityAction(MainActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    public final int actionId;

    @Override
    public final Object invoke() {
        Object result = kotlin.Unit.INSTANCE;
        MainActivity a = activity;
        // 0 posts MainActionTask(a, 3) to the UI thread, 1 calls performAction, and 2 returns a new
        // PromoManager. Any other id, such as 7, calls performDefaultAction.
        switch (actionId) {
            case 0: {
                a.runOnUiThread(new MainActionTask(a, 3));
                return result;
            }
            case 1: {
                a.performAction();
                return result;
            }
            case 2: {
                return new PromoManager(a);
            }
            default: {
                a.performDefaultAction();
                return result;
            }
        }
    }
}
