package utils;

import android.util.Log;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;

/** Logs a failed consent update; the app goes on without ads being started. */
public class ConsentFailureListener implements ConsentInformation.OnConsentInfoUpdateFailureListener {
    public final int mode;

    public ConsentFailureListener(int mode) {
        this.mode = mode;
    }

    @Override
    public void onConsentInfoUpdateFailure(FormError error) {
        Log.w("Consent", error.getErrorCode() + ": " + error.getMessage());
    }
}
