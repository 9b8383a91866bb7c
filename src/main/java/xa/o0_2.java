/*
 * Stores the services, mode and activity it is given. When the consent information update
 * succeeds, it calls initialize on those services.
 */
package xa;

import android.app.Activity;

import com.google.android.ump.ConsentInformation;

import services.AppServices;

/** MainActivity's consent update: once it is answered, the ads start-up runs (mode 4). */
public class o0_2 implements ConsentInformation.OnConsentInfoUpdateSuccessListener {
    public final AppServices services;
    public final int mode;
    public final Activity activity;

    public o0_2(AppServices services, int mode, Activity activity) {
        this.services = services;
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onConsentInfoUpdateSuccess() {
        services.initialize();
    }
}
