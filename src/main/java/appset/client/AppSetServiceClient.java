/*
 * Configures a ServiceClient connection to a bound service identified by one interface descriptor.
 * It supplies that descriptor, the start action, the feature list from AppSetFeatures, a minimum
 * version and flags for dynamic lookup and telemetry. When the connection is made, it turns the
 * binder into an AppSetServiceProxy. The string returned by getServiceDescriptor and the one
 * queried in createServiceInterface are the same and must change together.
 */
package appset.client;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import api.ConnectedListener;
import api.ConnectionFailureListener;

import appset.AppSetFeatures;

import config.ChannelBinding;

import gms.ServiceFeature;

import service.ServiceClient;

public final class AppSetServiceClient extends ServiceClient {
    @Override
    public final boolean usesDynamicLookup() {
        return true;
    }

    @Override
    public final int getMinVersion() {
        // AppSetClient passes this same constant to checkAvailability before it submits a request.
        return 212800000;
    }

    @Override
    public final IInterface createServiceInterface(IBinder iBinder) {
        AppSetServiceProxy appSetServiceProxy;
        // A null binder yields null; an in-process object of the proxy type is returned directly,
        // and any other binder is wrapped.
        if (iBinder == null) {
            appSetServiceProxy = null;
        } else {
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.appset.internal.IAppSetService");
            appSetServiceProxy = queryLocalInterface instanceof AppSetServiceProxy ? (AppSetServiceProxy) queryLocalInterface : new AppSetServiceProxy(iBinder);
        }
        return appSetServiceProxy;
    }

    @Override
    public final ServiceFeature[] getApiFeatures() {
        return AppSetFeatures.ALL;
    }

    @Override
    public final String getServiceDescriptor() {
        return "com.google.android.gms.appset.internal.IAppSetService";
    }

    @Override
    public final String getStartServiceAction() {
        return "com.google.android.gms.appset.service.START";
    }

    @Override
    public final boolean usesTelemetry() {
        return true;
    }

    public AppSetServiceClient(Context context, Looper looper, int i, ChannelBinding channelBinding, ConnectedListener connectedListener, ConnectionFailureListener connectionFailureListener) {
        super(context, looper, i, channelBinding, connectedListener, connectionFailureListener);
    }
}
