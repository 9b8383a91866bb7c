/*
 * Runnable with two unrelated jobs, chosen by the constructor. Kind 0 debounces the home
 * fragment's refresh on its root view. Kind 1 turns the messaging notification delegate on or off
 * for the app and then completes a ResultSource.
 */
package app.home;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import app.compat.NotificationDelegateHelper;
import app.databinding.HomeBinding;
import app.download.AudioCompat;
import app.prefs.MessagingPrefs;
import app.tasks.ResultSource;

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

    public NotificationDelegateTask(Context ctx, boolean delegateOn, ResultSource completer) {
        this.kind = 1;
        this.context = ctx;
        this.flag = delegateOn;
        this.view = completer;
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

            default: {
                Context ctx = (Context) this.context;
                ResultSource completer = (ResultSource) this.view;
                try {
                    // Only a caller with the app's own uid may change the delegate; any other uid
                    // logs an error and returns.
                    if (Binder.getCallingUid() != ctx.getApplicationInfo().uid) {
                        Log.e("FirebaseMessaging", "error configuring notification delegate for package " + ctx.getPackageName());
                        return;
                    }
                    SharedPreferences.Editor editor = MessagingPrefs.get(ctx).edit();
                    // The flag is written with apply, which saves asynchronously, before the
                    // delegate itself changes.
                    editor.putBoolean("proxy_notification_initialized", true);
                    editor.apply();
                    NotificationManager manager = (NotificationManager) AudioCompat.notificationManager(ctx);
                    // enableProxy runs when flag is set. Otherwise the delegate is cleared only
                    // when it currently names the package in the check, which leaves any other
                    // delegate untouched.
                    if (this.flag) {
                        NotificationDelegateHelper.enableProxy(manager);
                    } else if ("com.google.android.gms".equals(manager.getNotificationDelegate())) {
                        NotificationDelegateHelper.disableProxy(manager);
                    }
                } finally {
                    // Runs on every path, including the early return and any exception, so the
                    // ResultSource is always completed with null.
                    completer.complete(null);
                }
                return;
            }
        }
    }
}
