/*
 * The views of the comments sheet (layout sheet_comments) that showCommentsSheet inflates and the
 * comment functions beside it fill.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garvenix.orgs.R;
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView;

public final class CommentInputBinding implements ViewBinding {
  private final LinearLayout rootView;
  public final TextView title;
  public final ImageView closeButton;
  public final TextView refreshButton;
  public final TextView divider2;
  public final LinearLayout chipRow;
  public final FocusSafeRecyclerView commentsRecycler;
  public final ProgressBar loadingView;
  public final TextView emptyView;
  public final LinearLayout replyBar;
  public final TextView replyLabel;
  public final ImageView replyCloseButton;
  public final TextView cancelButton;
  public final ImageView selectionCloseButton;
  public final ImageView selectionLocalButton;
  public final ImageView selectionRemoteButton;
  public final ImageView selectionMenuButton;
  public final ImageView inputIcon;
  public final EditText input;
  public final ImageView sendButton;

  private CommentInputBinding(LinearLayout rootView,
      TextView title,
      ImageView closeButton,
      TextView refreshButton,
      TextView divider2,
      LinearLayout chipRow,
      FocusSafeRecyclerView commentsRecycler,
      ProgressBar loadingView,
      TextView emptyView,
      LinearLayout replyBar,
      TextView replyLabel,
      ImageView replyCloseButton,
      TextView cancelButton,
      ImageView selectionCloseButton,
      ImageView selectionLocalButton,
      ImageView selectionRemoteButton,
      ImageView selectionMenuButton,
      ImageView inputIcon,
      EditText input,
      ImageView sendButton) {
    this.rootView = rootView;
    this.title = title;
    this.closeButton = closeButton;
    this.refreshButton = refreshButton;
    this.divider2 = divider2;
    this.chipRow = chipRow;
    this.commentsRecycler = commentsRecycler;
    this.loadingView = loadingView;
    this.emptyView = emptyView;
    this.replyBar = replyBar;
    this.replyLabel = replyLabel;
    this.replyCloseButton = replyCloseButton;
    this.cancelButton = cancelButton;
    this.selectionCloseButton = selectionCloseButton;
    this.selectionLocalButton = selectionLocalButton;
    this.selectionRemoteButton = selectionRemoteButton;
    this.selectionMenuButton = selectionMenuButton;
    this.inputIcon = inputIcon;
    this.input = input;
    this.sendButton = sendButton;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static CommentInputBinding inflate(LayoutInflater inflater) {
    View root = inflater.inflate(R.layout.sheet_comments, null, false);
    return new CommentInputBinding((LinearLayout) root,
        find(root, R.id.comment_sheet_title),
        find(root, R.id.comment_sheet_close),
        find(root, R.id.comment_sheet_avatar),
        find(root, R.id.comment_sheet_count),
        find(root, R.id.comment_sheet_chips),
        find(root, R.id.comment_sheet_list),
        find(root, R.id.comment_sheet_loading),
        find(root, R.id.comment_sheet_empty),
        find(root, R.id.comment_sheet_reply_bar),
        find(root, R.id.comment_sheet_reply_label),
        find(root, R.id.comment_sheet_reply_close),
        find(root, R.id.comment_sheet_cancel),
        find(root, R.id.comment_sheet_selection_close),
        find(root, R.id.comment_sheet_selection_local),
        find(root, R.id.comment_sheet_selection_remote),
        find(root, R.id.comment_sheet_selection_menu),
        find(root, R.id.comment_sheet_input_icon),
        find(root, R.id.comment_sheet_input),
        find(root, R.id.comment_sheet_send));
  }

  private static <T extends View> T find(View root, int id) {
    T view = ViewBindings.findChildViewById(root, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
    }
    return view;
  }
}
