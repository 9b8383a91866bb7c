/*
 * Static one-line wrappers over Android platform calls: icons from resources, system services
 * looked up by class, StaticLayout.Builder settings, LayerDrawable layer placement, a
 * MediaDescription URI, and a permission check or request. Each method forwards its arguments and
 * returns whatever the platform returns, and none keeps state, so they can be called in any order.
 */
package android.support.v4.media;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaDescription;
import android.net.Uri;
import android.os.UserManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.garvenix.orgs.ui.player.PlayerActivity;
import com.garvenix.orgs.ui.radio.RadioService;

public abstract class b_2 {
    public static Icon C(PlayerActivity playerActivity) {
        return Icon.createWithResource(playerActivity, 2131231248);
    }

    public static void D(StaticLayout.Builder builder, int i) {
        builder.setHyphenationFrequency(i);
    }

    public static int a(Context context) {
        // Returns 0 when the permission is granted and -1 when it is denied, following the
        // PackageManager constants.
        return context.checkSelfPermission("android.permission.UPDATE_DEVICE_STATS");
    }

    public static Icon b(PlayerActivity playerActivity) {
        return Icon.createWithResource(playerActivity, 2131231470);
    }

    public static StaticLayout.Builder e(CharSequence source, int end, TextPaint paint, int width) {
        // The text range always starts at 0, so end is both the exclusive end index and the
        // character count: with a 10-character source and end 4, characters 0 through 3 are laid
        // out.
        return StaticLayout.Builder.obtain(source, 0, end, paint, width);
    }

    public static Object g(Context context) {
        return context.getSystemService(UserManager.class);
    }

    public static Object h(FirebaseMessagingService firebaseMessagingService) {
        return firebaseMessagingService.getSystemService(NotificationManager.class);
    }

    public static Object i(RadioService radioService) {
        return radioService.getSystemService(NotificationManager.class);
    }

    public static void j() {
    }

    public static void k(Activity activity, String[] strArr) {
        // The fixed request code 12345 is what the activity's permission-result callback receives
        // for this request.
        activity.requestPermissions(strArr, 12345);
    }

    public static void n(LayerDrawable layerDrawable) {
        // Only the layer at index 1 is positioned, and the other layers keep their gravity.
        layerDrawable.setLayerGravity(1, 17);
    }

    public static void o(LayerDrawable layerDrawable, int i, int i2) {
        layerDrawable.setLayerSize(1, i, i2);
    }

    public static void q(MediaDescription.Builder builder, Uri uri) {
        builder.setMediaUri(uri);
    }

    public static void r(StaticLayout.Builder builder, float f) {
        builder.setLineSpacing(0.0f, f);
    }

    public static void s(StaticLayout.Builder builder, int i) {
        builder.setMaxLines(i);
    }

    public static void t(StaticLayout.Builder builder, Layout.Alignment alignment) {
        builder.setAlignment(alignment);
    }

    public static void u(StaticLayout.Builder builder, TextUtils.TruncateAt truncateAt) {
        builder.setEllipsize(truncateAt);
    }

    public static void v(StaticLayout.Builder builder, boolean z) {
        builder.setIncludePad(z);
    }
}
