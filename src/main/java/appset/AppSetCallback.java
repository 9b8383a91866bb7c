/*
 * The binder the app set ID service answers on: transaction [code] carries a status code and, for
 * status 0, the ID and its scope, which end the waiting task; any other status fails it.
 */
package appset;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class AppSetCallback extends Binder {
    public static final String DESCRIPTOR = "com.google.android.gms.appset.internal.IAppSetIdCallback";

    /** An app set ID and its scope (1 app, 2 developer). */
    public static final class Info {
        public final String id;
        public final int scope;

        public Info(String id, int scope) {
            this.id = id;
            this.scope = scope;
        }
    }

    private final int code;
    private final TaskCompletionSource<Object> source;

    public AppSetCallback(int code, TaskCompletionSource<Object> source) {
        this.code = code;
        this.source = source;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != this.code) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(DESCRIPTOR);
        int status = data.readInt();
        if (status == 0) {
            String id = data.readString();
            int scope = data.readInt();
            source.trySetResult(new Info(id, scope));
        } else {
            source.trySetException(new IllegalStateException("App set ID request failed with status " + status));
        }
        return true;
    }
}
