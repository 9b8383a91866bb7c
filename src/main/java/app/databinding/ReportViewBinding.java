/*
 * The report thread screen's views (layout activity_report_thread), bound by hand in
 * ReportThreadActivity.onCreate in the order of the constructor's arguments.
 */
package app.databinding;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvenix.orgs.ui.common.FocusSafeRecyclerView;

public final class ReportViewBinding {
    public final LinearLayout root;
    public final ImageView backButton;
    public final ImageView sendButton;
    public final TextView closedNotice;
    public final EditText messageInput;
    public final FocusSafeRecyclerView messageList;
    public final LinearLayout replyBar;
    public final TextView createdText;
    public final TextView statusText;
    public final TextView workTitle;

    public ReportViewBinding(
            LinearLayout root,
            ImageView backButton,
            ImageView sendButton,
            TextView closedNotice,
            EditText messageInput,
            FocusSafeRecyclerView messageList,
            LinearLayout replyBar,
            TextView createdText,
            TextView statusText,
            TextView workTitle) {
        this.root = root;
        this.backButton = backButton;
        this.sendButton = sendButton;
        this.closedNotice = closedNotice;
        this.messageInput = messageInput;
        this.messageList = messageList;
        this.replyBar = replyBar;
        this.createdText = createdText;
        this.statusText = statusText;
        this.workTitle = workTitle;
    }
}
