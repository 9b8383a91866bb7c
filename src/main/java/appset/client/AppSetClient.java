/*
 * Requests an app-set id through the ApiClient machinery, but checks service availability with the
 * AvailabilityChecker first. The static API descriptor built below is shared by every instance and
 * passed to the superclass constructor.
 */
package appset.client;

import android.content.Context;

import api.ApiCallException;
import api.ApiClient;
import api.ApiOptionsDefaults;
import api.ApiSettings;

import app.ads.OverlayIntentHelper;

import app.data.RequestHeaders;

import appset.AppSetFeatures;
import appset.AppSetIdProvider;

import com.google.android.gms.common.api.Status;

import common.GmsUtils;

import gms.AvailabilityChecker;
import gms.ServiceFeature;

import app.home.SheetTask;

import signature.PackageSignatureLookup;

import app.channelfilter.AttestationResult;

public final class AppSetClient extends ApiClient implements AppSetIdProvider {
    public static final RequestHeaders API;
    public final Context context;
    public final AvailabilityChecker client;

    static {
        PackageSignatureLookup packageSignatureLookup = new PackageSignatureLookup(11);
        AdCache adCache = new AdCache(0);
        API = new RequestHeaders("AppSet.API", adCache, packageSignatureLookup);
    }

    public AppSetClient(Context context, AvailabilityChecker availabilityChecker) {
        super(context, null, API, ApiOptionsDefaults.NONE, ApiSettings.DEFAULT);
        this.context = context;
        this.client = availabilityChecker;
    }

    @Override
    public final AttestationResult requestAppSetId() {
        // Only a result of 0 from checkAvailability builds and submits the call. Any other result
        // returns an already-failed task that holds an ApiCallException with status code 17, and
        // no call is submitted.
        if (this.client.checkAvailability(this.context, 212800000) == 0) {
            // The built call names APP_SET_ID as its required feature and carries this client
            // inside its OverlayIntentHelper payload.
            SheetTask builder = SheetTask.create();
            builder.target = new ServiceFeature[]{AppSetFeatures.APP_SET_ID};
            builder.payload = new OverlayIntentHelper(1, this);
            builder.pending = false;
            builder.count = 27601;
            return submitCall(0, builder.build());
        }
        return GmsUtils.failedTask(new ApiCallException(new Status(17, null, null, null)));
    }
}
