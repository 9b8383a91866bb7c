package O4;

import android.content.Context;
import android.content.SharedPreferences;

/*
 * Stand-in for the measurement SDK's stored state, under the name the app's code uses (the SDK is
 * served by no registry here): one SharedPreferences file. v() opens it on first use and z()
 * hands it out, failing when v() has not run.
 */
public final class d0_2 {
    private final Context context;
    private SharedPreferences preferences;

    public d0_2(Context context) {
        this.context = context;
    }

    public synchronized void v() {
        if (preferences == null) {
            preferences = context.getSharedPreferences("com.google.android.gms.measurement.prefs", Context.MODE_PRIVATE);
        }
    }

    public synchronized SharedPreferences z() {
        if (preferences == null) throw new IllegalStateException("Stored state not opened");
        return preferences;
    }
}
