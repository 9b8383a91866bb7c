// Stand-in for androidx.viewbinding's ViewBinding (no registry serves androidx.viewbinding): a
// binding class that holds an inflated layout's views names its root view.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
