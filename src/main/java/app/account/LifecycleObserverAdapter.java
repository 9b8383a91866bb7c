/*
 * Lifecycle observer with two forms picked by constructor: kind 0 ties a dialog to the lifecycle,
 * and kind 1 schedules delayed work for an EmojiCompatInitializer. The owner and payload fields
 * change meaning with kind: they hold the dialog holder and text field for kind 0, and the owner
 * object and initializer for kind 1. Every callback switches on kind, and only a() for kind 1 and
 * onDestroy for kind 0 do anything.
 */
package app.account;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompatInitializer;
import androidx.lifecycle.e_2;
import androidx.lifecycle.v_2;
import androidx.lifecycle.x_2;

import app.media.DelayedTask;

import ui.DialogHolder;

public final class LifecycleObserverAdapter implements e_2 {
    /**
     * Set only by the constructors: 0 for the dialog form, 1 for the initializer form.
     */
    public final int kind;
    public final Object payload;
    public final Object owner;

    private final void onEventCleared(v_2 v_2Var) {
    }

    private final void onEventFinished(v_2 v_2Var) {
    }

    private final void onEventRaised(v_2 v_2Var) {
    }

    private final void onEventHeld(v_2 v_2Var) {
    }

    private final void onEventIdle(v_2 v_2Var) {
    }

    private final void onEventJoined(v_2 v_2Var) {
    }

    private final void onEventKept(v_2 v_2Var) {
    }

    private final void onEventLoaded(v_2 v_2Var) {
    }

    private final void onEventMarked(v_2 v_2Var) {
    }

    private final void onEventNoted(v_2 v_2Var) {
    }

    public LifecycleObserverAdapter(EmojiCompatInitializer emojiCompatInitializer, x_2 x_2Var) {
        this.kind = 1;
        this.payload = emojiCompatInitializer;
        this.owner = x_2Var;
    }

    @Override
    public final void a(v_2 v_2Var) {
        switch (kind) {
        case 0: break;
        default:
                // Kind 1 posts DelayedTask(1) on the main looper 500 ms later, choosing the
                // handler factory by whether the API level is at least 28, and then passes this
                // adapter to the owner.
                EmojiCompatInitializer emojiCompatInitializer = (EmojiCompatInitializer) this.payload;
                // Calling getClass() makes a null payload fail with NullPointerException before
                // any task is posted.
                emojiCompatInitializer.getClass();
                (Build.VERSION.SDK_INT >= 28 ? os.AsyncHandler.create(Looper.getMainLooper()) : new Handler(Looper.getMainLooper())).postDelayed(new DelayedTask(1), 500L);
                ((x_2) this.owner).f(this);
                break;
        }
    }

    @Override
    public final void c(v_2 v_2Var) {
        switch (kind) {
        case 0: break;
        default: break;
        }
    }

    @Override
    public final void e(v_2 v_2Var) {
        switch (kind) {
        case 0: break;
        default: break;
        }
    }

    @Override
    public final void onDestroy(v_2 v_2Var) {
        switch (kind) {
            // On destroy, the dialog form dismisses its dialog and then empties the text field;
            // the initializer form does nothing.
            case 0: ((DialogHolder) this.owner).dismiss();
                ((EditText) this.payload).setText("");
                break;
            default: break;
        }
    }

    @Override
    public final void onStart(v_2 v_2Var) {
        switch (kind) {
        case 0: break;
        default: break;
        }
    }

    @Override
    public final void onStop(v_2 v_2Var) {
        switch (kind) {
        case 0: break;
        default: break;
        }
    }

    public LifecycleObserverAdapter(DialogHolder dialogHolder, EditText editText) {
        this.kind = 0;
        this.owner = dialogHolder;
        this.payload = editText;
    }
}
