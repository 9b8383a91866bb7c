/*
 * Bundles unrelated callbacks behind one class: the same object implements many interfaces, and
 * the int kind chosen at construction changes only what a() returns. The static methods launch ad
 * overlays. openAdOverlay either sends an AdOverlayInfoParcel to AdActivity in an explicit intent
 * or, for a launcher overlay, hands the parcel's intent data to launchGmsgIntent. launchGmsgIntent
 * reuses or builds an Intent and passes it to launchIntent, which starts it and reports the
 * outcome to the listeners. The other members map subtitle MIME types to numbers and objects, make
 * and recycle bitmaps, wrap a SHA-256 digest, and send one binder call to an app-set service.
 */
package app.ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;

import com.google.android.gms.ads.internal.overlay.AdOverlayInfoParcel;
import com.google.android.gms.internal.ads.U6_2;
import com.google.android.gms.internal.ads.Y6_2;
import com.google.android.gms.internal.ads.ii;
import com.google.android.gms.internal.ads.xc;
import com.google.android.gms.internal.ads.yk;
import com.google.android.gms.internal.measurement.O3_2;
import com.google.android.gms.internal.measurement.Q3;
import com.google.android.gms.internal.measurement.U3_2;
import com.google.android.gms.internal.measurement.V3_2;
import com.google.android.gms.internal.measurement.W3_2;
import com.google.android.gms.internal.measurement.b3_2;
import com.google.android.gms.internal.measurement.d3_2;
import com.google.android.gms.internal.measurement.h3_2;
import com.google.android.gms.internal.measurement.i3_2;
import com.google.android.gms.internal.measurement.j3_2;
import com.google.android.gms.internal.measurement.w3_2;
import com.google.android.gms.internal.measurement.x3_2;
import com.google.android.gms.internal.measurement.y3;
import com.google.firebase.analytics.connector.internal.AnalyticsConnectorRegistrar;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Objects;

public class OverlayIntentHelper implements j4.m_2, D1.k, G3.d_2, S5.a_2, K5.e_2, J3.d_2, N2.a_2, h3.a_2, O4.v_2 {
    /**
     * Each constant's number is the kind that a() switches on. Kinds 13 to 28 have their own case;
     * 29 and every other value go to the default branch.
     */
    public static final OverlayIntentHelper BOOLEAN_FLAG_A = new OverlayIntentHelper(6);
    public static final OverlayIntentHelper BOOLEAN_FLAG_B = new OverlayIntentHelper(7);
    public static final OverlayIntentHelper INT_CONFIG_A = new OverlayIntentHelper(13);
    public static final OverlayIntentHelper INT_CONFIG_B = new OverlayIntentHelper(14);
    public static final OverlayIntentHelper INT_CONFIG_C = new OverlayIntentHelper(15);
    public static final OverlayIntentHelper INT_CONFIG_D = new OverlayIntentHelper(16);
    public static final OverlayIntentHelper INT_CONFIG_E = new OverlayIntentHelper(17);
    public static final OverlayIntentHelper INT_CONFIG_F = new OverlayIntentHelper(18);
    public static final OverlayIntentHelper STRING_CONFIG_A = new OverlayIntentHelper(19);
    public static final OverlayIntentHelper LONG_CONFIG_A = new OverlayIntentHelper(20);
    public static final OverlayIntentHelper LONG_CONFIG_B = new OverlayIntentHelper(21);
    public static final OverlayIntentHelper LONG_CONFIG_C = new OverlayIntentHelper(22);
    public static final OverlayIntentHelper LONG_CONFIG_D = new OverlayIntentHelper(23);
    public static final OverlayIntentHelper LONG_CONFIG_E = new OverlayIntentHelper(24);
    public static final OverlayIntentHelper LONG_CONFIG_F = new OverlayIntentHelper(25);
    public static final OverlayIntentHelper LONG_CONFIG_G = new OverlayIntentHelper(26);
    public static final OverlayIntentHelper LONG_CONFIG_H = new OverlayIntentHelper(27);
    public static final OverlayIntentHelper LONG_CONFIG_I = new OverlayIntentHelper(28);
    public static final OverlayIntentHelper LONG_CONFIG_J = new OverlayIntentHelper(29);
    /**
     * Fixed at construction. It selects the branch in a() and is read nowhere else in this class.
     */
    public final int kind;

    /**
     * trackingListener and the parcel's X string are used only when flag Fc routes the start
     * through F3.L_2.r. shouldCallOnOverlayOpened only ever reaches the AdActivity intent.
     */
    public static final void openAdOverlay(Context context, AdOverlayInfoParcel adOverlayInfoParcel, boolean shouldCallOnOverlayOpened, yk trackingListener) {
        // Only launcher overlays (R == 4) that also have no J go straight to the target app. If
        // either condition fails, the parcel is always sent to AdActivity.
        if (adOverlayInfoParcel.R == 4 && adOverlayInfoParcel.J == null) {
            C3.a_2 listener = adOverlayInfoParcel.I;
            if (listener != null) {
                listener.z();
            }
            ii callback = adOverlayInfoParcel.b0;
            if (callback != null) {
                callback.E();
            }
            Activity activity = adOverlayInfoParcel.K.d();
            E3.e_2 launcherParams = adOverlayInfoParcel.H;
            // The Activity from K is used only when H is present, its Q is true and K yields an
            // activity. Otherwise the caller's context is used.
            Context launchContext = (launcherParams == null || !launcherParams.Q || activity == null) ? context : activity;
            OverlayIntentHelper helper = B3.q_2.B.a;
            E3.c_2 preLaunchListener = adOverlayInfoParcel.P;
            E3.a_2 resultListener = launcherParams != null ? launcherParams.P : null;
            String source = adOverlayInfoParcel.X;
            // The boolean result is dropped here. Success or failure reaches the caller only
            // through preLaunchListener and resultListener.
            launchGmsgIntent(launchContext, launcherParams, preLaunchListener, resultListener, trackingListener, source);
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(context, "com.google.android.gms.ads.AdActivity");
        intent.putExtra("com.google.android.gms.ads.internal.overlay.useClientJar", adOverlayInfoParcel.T.K);
        intent.putExtra("shouldCallOnOverlayOpened", shouldCallOnOverlayOpened);
        // The parcel sits inside a one-entry Bundle that is stored under the same key as the
        // parcel itself. The receiver must therefore read the Bundle first and then read the
        // parcel out of it.
        Bundle bundle = new Bundle(1);
        bundle.putParcelable("com.google.android.gms.ads.inernal.overlay.AdOverlayInfo", adOverlayInfoParcel);
        intent.putExtra("com.google.android.gms.ads.inernal.overlay.AdOverlayInfo", bundle);
        // Starting an activity from a non-Activity context needs the new-task flag. An Activity
        // context keeps the launch in that activity's own task.
        if (!(context instanceof Activity)) {
            // FLAG_ACTIVITY_NEW_TASK
            intent.addFlags(268435456);
        }
        U6_2 launchFlag = Y6_2.Fc;
        // Flag Fc chooses between F3.L_2.r, which also receives the tracking listener and source,
        // and the plain F3.L_2.p. launchIntent makes the same choice.
        if (((Boolean) C3.r_2.d.c.a(launchFlag)).booleanValue()) {
            F3.L_2 util = B3.q_2.B.c;
            F3.L_2.r(context, intent, trackingListener, adOverlayInfoParcel.X);
            return;
        }
        F3.L_2 util = B3.q_2.B.c;
        F3.L_2.p(context, intent);
    }

    /**
     * Returns true only when launchIntent reports success. A null launcherParams, an empty URL, or
     * a component without a slash all return false before anything is started.
     */
    public static final boolean launchGmsgIntent(Context context, E3.e_2 launcherParams, E3.c_2 preLaunchListener, E3.a_2 resultListener, yk trackingListener, String source) {
        int flags;
        if (launcherParams == null) {
            G3.l_2.h("No intent data for launcher overlay.");
            return false;
        }
        // Runs before the r4 and q4 flags are read below and before any launch.
        Y6_2.a(context);
        Intent intent = launcherParams.O;
        // A prebuilt Intent in O is used as it is: none of the URL, MIME type, package, component
        // or flags fields are applied to it.
        if (intent != null) {
            return launchIntent(context, intent, preLaunchListener, resultListener, launcherParams.Q, trackingListener, source);
        }
        Intent viewIntent = new Intent();
        String url = launcherParams.I;
        if (TextUtils.isEmpty(url)) {
            G3.l_2.h("Open GMSG did not contain a URL.");
            return false;
        }
        String mimeType = launcherParams.J;
        // Data and type are set in one call because Intent.setData clears the type and setType
        // clears the data.
        if (!TextUtils.isEmpty(mimeType)) {
            viewIntent.setDataAndType(Uri.parse(url), mimeType);
        } else {
            viewIntent.setData(Uri.parse(url));
        }
        viewIntent.setAction("android.intent.action.VIEW");
        String packageName = launcherParams.K;
        if (!TextUtils.isEmpty(packageName)) {
            viewIntent.setPackage(packageName);
        }
        String component = launcherParams.L;
        if (!TextUtils.isEmpty(component)) {
            // The limit of 2 splits on the first slash only. "pkg/.Main" gives package "pkg" and
            // class ".Main", and "a/b/c" gives "a" and "b/c".
            String[] parts = component.split("/", 2);
            if (parts.length < 2) {
                G3.l_2.h("Could not parse component name from open GMSG: ".concat(component));
                return false;
            }
            viewIntent.setClassName(parts[0], parts[1]);
        }
        String flagsValue = launcherParams.M;
        if (!TextUtils.isEmpty(flagsValue)) {
            try {
                // A value such as "0x10" fails to parse and becomes 0. Adding 0 leaves the
                // intent's flags unchanged.
                flags = Integer.parseInt(flagsValue);
            } catch (NumberFormatException e) {
                G3.l_2.h("Could not parse intent flags.");
                flags = 0;
            }
            viewIntent.addFlags(flags);
        }
        U6_2 optOutFlag = Y6_2.r4;
        C3.r_2 config = C3.r_2.d;
        // r4 takes precedence: when it is on, q4 is never read and F3.L_2.E is never applied. The
        // new-task flag is then added whatever kind of context the caller passed.
        if (((Boolean) config.c.a(optOutFlag)).booleanValue()) {
            viewIntent.addFlags(268435456);
            viewIntent.putExtra("android.support.customtabs.extra.user_opt_out", true);
        } else {
            U6_2 customTabsFlag = Y6_2.q4;
            if (((Boolean) config.c.a(customTabsFlag)).booleanValue()) {
                F3.L_2 util = B3.q_2.B.c;
                F3.L_2.E(context, viewIntent);
            }
        }
        // launcherParams.Q decides whether launchIntent takes the tracked path.
        return launchIntent(context, viewIntent, preLaunchListener, resultListener, launcherParams.Q, trackingListener, source);
    }

    /**
     * Untracked, the method starts the Intent itself and reports a boolean through B. Tracked, it
     * passes only the intent's data Uri to F3.L_2.C and reports C's int through A. In both paths
     * preLaunchListener.g runs only after a start call that did not throw.
     */
    public static final boolean launchIntent(Context context, Intent intent, E3.c_2 preLaunchListener, E3.a_2 resultListener, boolean shouldTrack, yk trackingListener, String source) {
        if (!shouldTrack) {
            try {
                F3.G_2.k("Launching an intent: " + intent.toURI());
                U6_2 launchFlag = Y6_2.Fc;
                if (((Boolean) C3.r_2.d.c.a(launchFlag)).booleanValue()) {
                    F3.L_2 util = B3.q_2.B.c;
                    F3.L_2.r(context, intent, trackingListener, source);
                } else {
                    F3.L_2 util = B3.q_2.B.c;
                    F3.L_2.p(context, intent);
                }
                // The listeners run only when the start call returned normally. Any exception
                // other than ActivityNotFoundException propagates without notifying either
                // listener.
                if (preLaunchListener != null) {
                    preLaunchListener.g();
                }
                if (resultListener != null) {
                    resultListener.B(true);
                }
                return true;
            } catch (ActivityNotFoundException e) {
                G3.l_2.h(e.getMessage());
                if (resultListener != null) {
                    resultListener.B(false);
                }
                return false;
            }
        }
        // Only the Uri is used here. The component, package, flags, extras and MIME type set on
        // the intent never reach F3.L_2.C.
        Uri data = intent.getData();
        int result;
        try {
            B3.q_2.B.c.getClass();
            result = F3.L_2.C(context, data);
            if (preLaunchListener != null) {
                preLaunchListener.g();
            }
        } catch (ActivityNotFoundException e) {
            G3.l_2.h(e.getMessage());
            // A missing activity is reported to A as 6. That value fails the check below, so the
            // method returns false.
            result = 6;
        }
        if (resultListener != null) {
            resultListener.A(result);
        }
        // 5 signals a successful launch
        return result == 5;
    }

    @Override
    public G3.n_2 e(String value) {
        new A3.c_2(1, value).start();
        return G3.n_2.SUCCESS;
    }

    @Override
    public Bitmap f(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config);
    }

    @Override
    public Object a() {
        List flags;
        Boolean bool;
        Long l;
        switch (this.kind) {
            case 13:
                i3_2 firstFlags = (i3_2) h3_2.I.H.H;
                boolean enabled = (Boolean) j3_2.a.b();
                // Unboxing throws NullPointerException on a null flag value. The result is then
                // boxed again into a new Boolean object rather than a cached one.
                return new Boolean(enabled);
            case 14:
                x3_2 secondFlags = (x3_2) w3_2.I.H.H;
                boolean otherEnabled = (Boolean) y3.a.b();
                return new Boolean(otherEnabled);
            case 15:
                flags = O4.E_2.a;
                O3_2.I.get();
                bool = (Boolean) Q3.c.b();
                // getClass() throws NullPointerException if b() returned null, so the Boolean and
                // Long cases never return null.
                bool.getClass();
                return bool;
            case 16:
                flags = O4.E_2.a;
                V3_2 thirdFlags = (V3_2) U3_2.I.H.H;
                bool = (Boolean) W3_2.a.b();
                bool.getClass();
                return bool;
            case 17:
                flags = O4.E_2.a;
                b3_2.I.get();
                return Integer.valueOf((int) ((Long) d3_2.l0.b()).longValue());
            case 18:
                flags = O4.E_2.a;
                b3_2.I.get();
                return Integer.valueOf((int) ((Long) d3_2.q0.b()).longValue());
            case 19:
                flags = O4.E_2.a;
                b3_2.I.get();
                // Unlike the Long cases, this String case has no null check, so a null flag value
                // is returned as is.
                return (String) d3_2.n.b();
            case 20:
                flags = O4.E_2.a;
                b3_2.I.get();
                l = (Long) d3_2.T.b();
                l.getClass();
                return l;
            case 21:
                flags = O4.E_2.a;
                b3_2.I.get();
                l = (Long) d3_2.J.b();
                l.getClass();
                return l;
            case 22:
                flags = O4.E_2.a;
                b3_2.I.get();
                return Integer.valueOf((int) ((Long) d3_2.P.b()).longValue());
            case 23:
                flags = O4.E_2.a;
                b3_2.I.get();
                l = (Long) d3_2.R.b();
                l.getClass();
                return l;
            case 24:
                flags = O4.E_2.a;
                b3_2.I.get();
                l = (Long) d3_2.f.b();
                l.getClass();
                return l;
            case 25:
                flags = O4.E_2.a;
                b3_2.I.get();
                l = (Long) d3_2.h0.b();
                l.getClass();
                return l;
            case 26:
                flags = O4.E_2.a;
                b3_2.I.get();
                l = (Long) d3_2.z.b();
                l.getClass();
                return l;
            case 27:
                flags = O4.E_2.a;
                b3_2.I.get();
                l = (Long) d3_2.F.b();
                l.getClass();
                return l;
            case 28:
                flags = O4.E_2.a;
                b3_2.I.get();
                l = (Long) d3_2.t0.b();
                l.getClass();
                return l;
            // Kind 29, and any kind without its own case, reads d3_2.m.
            default:
                flags = O4.E_2.a;
                b3_2.I.get();
                l = (Long) d3_2.m.b();
                l.getClass();
                return l;
        }
    }

    @Override
    public Object b(D2.n_2 container) {
        return AnalyticsConnectorRegistrar.zza(container);
    }

    @Override
    public boolean c(E0.v_2 format) {
        String mimeType = format.m;
        return Objects.equals(mimeType, "text/x-ssa") || Objects.equals(mimeType, "text/vtt") || Objects.equals(mimeType, "application/x-mp4-vtt") || Objects.equals(mimeType, "application/x-subrip") || Objects.equals(mimeType, "application/x-quicktime-tx3g") || Objects.equals(mimeType, "application/pgs") || Objects.equals(mimeType, "application/dvbsubs") || Objects.equals(mimeType, "application/ttml+xml");
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        // The unchecked cast to T lets any Throwable, checked or not, be thrown unchanged without
        // a throws clause at the caller. The method never returns; its RuntimeException return
        // type only lets callers write throw rethrow(th).
        throw (T) th;
    }

    public OverlayIntentHelper(int kind) {
        this.kind = kind;
    }

    /**
     * Behaves like the one-argument constructor; the second argument is not stored.
     */
    public OverlayIntentHelper(int kind, Object ignored) {
        this.kind = kind;
    }

    @Override
    public Bitmap d(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config);
    }

    @Override
    public void g(Bitmap bitmap) {
        // After recycle the bitmap must not be drawn or read again.
        bitmap.recycle();
    }

    /**
     * h and i do nothing, whatever the kind.
     */
    @Override
    public void h(int level) {
    }

    @Override
    public void i() {
    }

    @Override
    public int n(E0.v_2 format) {
        String mimeType = format.m;
        if (mimeType != null) {
            switch (mimeType) {
                case "application/ttml+xml":
                case "application/x-subrip":
                case "text/x-ssa":
                    return 1;
                case "application/x-mp4-vtt":
                case "application/x-quicktime-tx3g":
                case "application/pgs":
                case "application/dvbsubs":
                    return 2;
                // The switch has no default, so any other string falls through to the throw below.
                case "text/vtt":
                    return 1;
            }
        }
        throw new IllegalArgumentException("Unsupported MIME type: ".concat(String.valueOf(mimeType)));
    }

    @Override
    public Object t() {
        try {
            return new O2.i_2(MessageDigest.getInstance("SHA-256"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public D1.m_2 u(E0.v_2 format) {
        String mimeType = format.m;
        if (mimeType != null) {
            List list = format.p;
            switch (mimeType) {
                case "application/ttml+xml":
                    return new J1.e_2();
                case "application/x-subrip":
                    return new I1.a_2();
                case "text/x-ssa":
                    return new H1.b_2(list);
                case "application/x-mp4-vtt":
                    return new L1.a_2(0);
                case "application/x-quicktime-tx3g":
                    return new K1.a_2(0, list);
                case "application/pgs":
                    return new xc(1);
                case "application/dvbsubs":
                    return new F1.h_2(list);
                case "text/vtt":
                    return new D2.c_2(5);
            }
        }
        throw new IllegalArgumentException("Unsupported MIME type: ".concat(String.valueOf(mimeType)));
    }

    @Override
    public void I(Object client, Object completion) {
        try {
            l4.e_2 serviceClient = (C4.b_2) client;
            S4.h_2 taskSource = (S4.h_2) completion;
            C4.c_2 service = (C4.c_2) serviceClient.u();
            C4.g_2 callback = new C4.g_2(0, taskSource);
            Parcel request = Parcel.obtain();
            // The interface token must be written first so the receiving side can check that the
            // request is meant for this interface.
            request.writeInterfaceToken("com.google.android.gms.appset.internal.IAppSetService");
            int marker = C4.a_2.a;
            // Writes 1, then the block that k8.b_2.M opens and k8.b_2.Q closes, then the callback
            // binder. The order of these writes must match the order in which the service reads
            // them.
            request.writeInt(1);
            k8.b_2.Q(request, k8.b_2.M(request, 20293));
            request.writeStrongBinder(callback);
            Parcel reply = Parcel.obtain();
            try {
                service.H.transact(1, request, reply, 0);
                // readException rethrows any exception the service wrote into the reply.
                reply.readException();
            } finally {
                request.recycle();
                reply.recycle();
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }
}
