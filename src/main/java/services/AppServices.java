package services;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

/** The app's one holder of the consent information and the ads start-up, made by MainActivity. */
public class AppServices {
    public static AppServices instance;
    public final Context context;
    public final ConsentInformation consentInformation;

    public AppServices(Context context) {
        this.context = context.getApplicationContext();
        this.consentInformation = UserMessagingPlatform.getConsentInformation(this.context);
    }

    /** Starts the ads SDK once consent allows ads to be requested. */
    public void initialize() {
        if (consentInformation.canRequestAds()) {
            MobileAds.initialize(context);
        }
    }
}
