/*
 * Lifecycle observer with two forms picked by constructor: kind 0 ties a dialog to the lifecycle,
 * and kind 1 schedules delayed work for an EmojiCompatInitializer. The owner and payload fields
 * change meaning with kind: they hold the dialog holder and text field for kind 0, and the owner
 * object and initializer for kind 1. Every callback switches on kind, and only onResume for kind 1 and
 * onDestroy for kind 0 do anything.
 */
package app.account;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompatInitializer;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import app.media.DelayedTask;

import androidx.appcompat.app.AlertDialog;

public final class LifecycleObserverAdapter implements DefaultLifecycleObserver {
    /**
     * Set only by the constructors: 0 for the dialog form, 1 for the initializer form.
     */
    public final int kind;
    public final Object payload;
    public final Object owner;

    private final void onEventCleared(LifecycleOwner v_2Var) {
    }

    private final void onEventFinished(LifecycleOwner v_2Var) {
    }

    private final void onEventRaised(LifecycleOwner v_2Var) {
    }

    private final void onEventHeld(LifecycleOwner v_2Var) {
    }

    private final void onEventIdle(LifecycleOwner v_2Var) {
    }

    private final void onEventJoined(LifecycleOwner v_2Var) {
    }

    private final void onEventKept(LifecycleOwner v_2Var) {
    }

    private final void onEventLoaded(LifecycleOwner v_2Var) {
    }

    private final void onEventMarked(LifecycleOwner v_2Var) {
    }

    private final void onEventNoted(LifecycleOwner v_2Var) {
    }

    public LifecycleObserverAdapter(EmojiCompatInitializer emojiCompatInitializer, Lifecycle x_2Var) {
        this.kind = 1;
        this.payload = emojiCompatInitializer;
        this.owner = x_2Var;
    }

    @Override
    public final void onResume(LifecycleOwner v_2Var) {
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
                (Build.VERSION.SDK_INT >= 28 ? Handler.createAsync(Looper.getMainLooper()) : new Handler(Looper.getMainLooper())).postDelayed(new DelayedTask(1), 500L);
                ((Lifecycle) this.owner).removeObserver(this);
                break;
        }
    }

    @Override
    public final void onCreate(LifecycleOwner v_2Var) {
        switch (kind) {
        case 0: break;
        default: break;
        }
    }

    @Override
    public final void onPause(LifecycleOwner v_2Var) {
        switch (kind) {
        case 0: break;
        default: break;
        }
    }

    @Override
    public final void onDestroy(LifecycleOwner v_2Var) {
        switch (kind) {
            // On destroy, the dialog form dismisses its dialog and then empties the text field;
            // the initializer form does nothing.
            case 0: ((AlertDialog) this.owner).dismiss();
                ((EditText) this.payload).setText("");
                break;
            default: break;
        }
    }

    @Override
    public final void onStart(LifecycleOwner v_2Var) {
        switch (kind) {
        case 0: break;
        default: break;
        }
    }

    @Override
    public final void onStop(LifecycleOwner v_2Var) {
        switch (kind) {
        case 0: break;
        default: break;
        }
    }

    public LifecycleObserverAdapter(AlertDialog dialogHolder, EditText editText) {
        this.kind = 0;
        this.owner = dialogHolder;
        this.payload = editText;
    }
}
