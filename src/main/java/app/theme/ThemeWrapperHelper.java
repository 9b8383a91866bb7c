/*
 * Reads an overlay resource id from the attributes and returns the context unchanged when there is
 * none or when the context is already a ContextThemeWrapper with that theme id. Otherwise it wraps
 * the context in a new ContextThemeWrapper for the overlay and then force-applies an explicit
 * theme attribute on top.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

// Wraps the context in the overlay theme named by the attributes, unless that overlay is already applied.
public abstract class ThemeWrapperHelper {
    /**
     * Order matters: index 0 is read as android:theme and index 1 as the fallback theme.
     */
    public static final int[] themeAttrs = {android.R.attr.theme, 2130969849};
    public static final int[] overlayAttrs = {2130969426};

    public static Context wrapWithOverlayTheme(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);
        int overlayId = a.getResourceId(0, 0);
        a.recycle();
        boolean alreadyApplied = (context instanceof ContextThemeWrapper) && ((ContextThemeWrapper) context).getThemeResId() == overlayId;
        if (overlayId == 0 || alreadyApplied) {
            return context;
        }
        ContextThemeWrapper themed = new ContextThemeWrapper(context, overlayId);
        TypedArray a2 = context.obtainStyledAttributes(attrs, themeAttrs);
        int androidTheme = a2.getResourceId(0, 0);
        int appTheme = a2.getResourceId(1, 0);
        a2.recycle();
        // android:theme wins; the second attribute is used only when the first is 0.
        int themeResId = androidTheme != 0 ? androidTheme : appTheme;
        if (themeResId != 0) {
            themed.getTheme().applyStyle(themeResId, true);
        }
        return themed;
    }
}
