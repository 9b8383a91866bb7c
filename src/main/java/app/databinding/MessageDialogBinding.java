/*
 * The views of the message dialog's scroll layout that MessageDialog binds by hand and fills: the
 * close icon, the message text and the title.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

public final class MessageDialogBinding {
    public final ScrollView root;
    public final ImageView icon;
    public final View message;
    public final View title;

    public MessageDialogBinding(ScrollView root, ImageView icon, TextView message, TextView title) {
        this.root = root;
        this.icon = icon;
        this.message = message;
        this.title = title;
    }
}
