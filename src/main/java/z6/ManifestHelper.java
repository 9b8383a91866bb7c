package z6;

import android.content.Context;

/** Reads the Application class that the manifest names for this package. */
public final class ManifestHelper {
    private ManifestHelper() {
    }

    /** The class name, or null when the package's ApplicationInfo can't be read. */
    public static String getApplicationClassName(Context context) {
        try {
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), 0).className;
        } catch (Exception e) {
            return null;
        }
    }
}
