package tasks;

import android.view.View;

import com.garvenix.orgss.Server_PM.Activity.Episeod_Activity_PM;

/** 22: Episeod_Activity_PM shows its season picker only when the title has seasons (value is their count). */
public final class ValueTask implements Runnable {
    public final Episeod_Activity_PM activity;
    public final int type;
    public final String value;

    public ValueTask(Episeod_Activity_PM activity, int type, String value) {
        this.activity = activity;
        this.type = type;
        this.value = value;
    }

    @Override
    public void run() {
        activity.seasonSpinner.setVisibility("0".equals(value) ? View.GONE : View.VISIBLE);
    }
}
