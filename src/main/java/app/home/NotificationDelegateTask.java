/*
 * Runnable with two unrelated jobs, chosen by the constructor. Kind 0 debounces the home
 * fragment's refresh on its root view. Kind 1 turns the messaging notification delegate on or off
 * for the app and then completes a ResultSource.
 * Kind 1 (a copy of Firebase Messaging's notification-delegate internals, that nothing builds) is not kept.
 */
package app.home;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import app.databinding.HomeBinding;
import app.download.AudioCompat;

public final class NotificationDelegateTask implements Runnable {
    public final int kind;
    public final Object context;
    public final Object view;
    public final boolean flag;

    public NotificationDelegateTask(HomeFragment o, View v, boolean b) {
        this.kind = 0;
        this.context = o;
        this.view = v;
        this.flag = b;
    }

    @Override public final void run() {
        switch (this.kind) {
            case 0: {
                HomeFragment fragment = (HomeFragment) this.context;
                HomeBinding binding = fragment.binding;
                FrameLayout layout = binding != null ? (FrameLayout) binding.root : null;
                View target = (View) this.view;
                // Acts only when the fragment's current root is the captured view; a replaced root
                // makes this a no-op.
                if (layout == target) {
                    if (this.flag) {
                        fragment.offlineState.armed = true;
                    }
                    HomeUpdateTask refresh = fragment.refreshRunnable;
                    // Removing the callback before postDelayed collapses calls made within 300 ms
                    // into one run of refreshRunnable.
                    target.removeCallbacks(refresh);
                    target.postDelayed(refresh, 300L);
                }
                return;
            }

        }
    }
}
