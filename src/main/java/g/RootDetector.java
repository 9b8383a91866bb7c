package g;

import android.content.Context;

import com.scottyab.rootbeer.RootBeer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * RootBeer with the logging flag that the splash screen reads, and the library's own path lists
 * (its package-private Const) for the splash screen's own scans.
 */
public class RootDetector extends RootBeer {
    public boolean loggingEnabled = true;

    public RootDetector(Context context) {
        super(context);
    }

    /** System paths that should not be mounted read-write. */
    public static String[] pathsThatShouldNotBeWritable() {
        try {
            Field field = Class.forName("com.scottyab.rootbeer.Const").getDeclaredField("pathsThatShouldNotBeWritable");
            field.setAccessible(true);
            return (String[]) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Directories where an su binary is looked for. */
    public static String[] getPaths() {
        try {
            Method method = Class.forName("com.scottyab.rootbeer.Const").getDeclaredMethod("getPaths");
            method.setAccessible(true);
            return (String[]) method.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
