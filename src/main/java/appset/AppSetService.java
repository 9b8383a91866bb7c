/*
 * The app set ID service as the client calls it: request code 1 carries a callback binder and an
 * AppSetRequest.
 */
package appset;

import android.os.IBinder;

public final class AppSetService extends BinderProxy {
    public static final String DESCRIPTOR = "com.google.android.gms.appset.internal.IAppSetService";

    public AppSetService(IBinder remote) {
        super(remote, DESCRIPTOR);
    }
}
