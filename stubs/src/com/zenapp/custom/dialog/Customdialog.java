// Stand-in for com.zenapp's Customdialog (no registry serves it): zenx shows the app's dialog
// over an activity, titled with the app's name, once at a time: while one is showing over the
// activity, another call shows no second one.
package com.zenapp.custom.dialog;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.Map;
import java.util.WeakHashMap;

public final class Customdialog {
    private static final Map<Activity, AlertDialog> SHOWING = new WeakHashMap<>();

    private Customdialog() {
    }

    public static void zenx(Activity activity) {
        if (activity.isFinishing()) {
            return;
        }
        AlertDialog current = SHOWING.get(activity);
        if (current != null && current.isShowing()) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
                .setPositiveButton(android.R.string.ok, (d, which) -> d.dismiss())
                .create();
        dialog.setOnDismissListener(d -> SHOWING.remove(activity));
        SHOWING.put(activity, dialog);
        dialog.show();
    }
}
