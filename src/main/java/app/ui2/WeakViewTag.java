/*
 * Pairs a callback with a weak reference to a view, so this tag does not keep the view reachable.
 */
package app.ui2;

import java.lang.ref.WeakReference;

public final class WeakViewTag {
    public final kotlin.jvm.functions.Function0 callback;
    public final WeakReference viewRef;

    public WeakViewTag(kotlin.jvm.functions.Function0 action, WeakReference weakReference) {
        this.callback = action;
        this.viewRef = weakReference;
    }
}
