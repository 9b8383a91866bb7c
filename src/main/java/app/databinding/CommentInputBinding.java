/*
 * The views of the comments sheet (layout sheet_comments) that showCommentsSheet inflates and the
 * comment functions beside it fill, with the composer under the list: the text field, the @ and #
 * buttons, the strip of mention suggestions MentionSuggestions fills and the references picked.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garvenix.orgs.R;
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView;

/**
 * Thirty view fields plus the root are filled only by inflate through the private constructor. An
 * instance therefore exists only after every listed id has been found in the comments sheet.
 */
public final class CommentInputBinding implements ViewBinding {
  /**
   * Private and reachable through getRoot; it is the top of the inflated tree.
   */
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
  /**
   * Four ImageViews in a row that are also adjacent constructor parameters of one type, so a swap
   * at the call compiles and silently exchanges their bindings.
   */
  public final ImageView selectionCloseButton;
  public final ImageView selectionLocalButton;
  public final ImageView selectionRemoteButton;
  public final ImageView selectionMenuButton;
  public final ImageView inputIcon;
  public final EditText input;
  public final ImageView sendButton;
  public final LinearLayout composerContent;
  /**
   * The mention strip is held as five separate views: container, status text, progress bar, scroll
   * view and list. Each can be shown or hidden on its own.
   */
  public final LinearLayout suggestions;
  public final TextView suggestionStatus;
  public final ProgressBar suggestionsProgress;
  public final HorizontalScrollView suggestionsScroll;
  public final LinearLayout suggestionsList;
  public final TextView populateReferencesTitle;
  public final LinearLayout communityReferences;
  public final LinearLayout composerActions;
  public final ImageView mentionButton;
  public final ImageView hashtagButton;

  /**
   * Parameters mirror the field declarations one to one. inflate must pass its thirty finds in
   * exactly this order, since several neighbours share a type.
   */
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
      ImageView sendButton,
      LinearLayout composerContent,
      LinearLayout suggestions,
      TextView suggestionStatus,
      ProgressBar suggestionsProgress,
      HorizontalScrollView suggestionsScroll,
      LinearLayout suggestionsList,
      TextView populateReferencesTitle,
      LinearLayout communityReferences,
      LinearLayout composerActions,
      ImageView mentionButton,
      ImageView hashtagButton) {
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
    this.composerContent = composerContent;
    this.suggestions = suggestions;
    this.suggestionStatus = suggestionStatus;
    this.suggestionsProgress = suggestionsProgress;
    this.suggestionsScroll = suggestionsScroll;
    this.suggestionsList = suggestionsList;
    this.populateReferencesTitle = populateReferencesTitle;
    this.communityReferences = communityReferences;
    this.composerActions = composerActions;
    this.mentionButton = mentionButton;
    this.hashtagButton = hashtagButton;
  }

  /**
   * The narrower LinearLayout return type lets callers use the root as a LinearLayout without
   * casting.
   */
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static CommentInputBinding inflate(LayoutInflater inflater) {
    // Inflated with no parent and attachToRoot false, so the returned tree stands alone. The next
    // line's cast requires the layout's top element to be a LinearLayout.
    View root = inflater.inflate(R.layout.sheet_comments, null, false);
    // The n-th find call feeds the n-th parameter. Adding a view means adding a field, a
    // parameter, an assignment and a find call at the same position. A wrong type in a slot throws
    // ClassCastException, while a same-typed slip binds silently.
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
        find(root, R.id.comment_sheet_send),
        find(root, R.id.comment_sheet_composer),
        find(root, R.id.comment_sheet_suggestions),
        find(root, R.id.comment_sheet_suggestion_status),
        find(root, R.id.comment_sheet_suggestions_progress),
        find(root, R.id.comment_sheet_suggestions_scroll),
        find(root, R.id.comment_sheet_suggestions_list),
        find(root, R.id.comment_sheet_references_title),
        find(root, R.id.comment_sheet_references),
        find(root, R.id.comment_sheet_composer_actions),
        find(root, R.id.comment_sheet_mention),
        find(root, R.id.comment_sheet_hashtag));
  }

  /**
   * Shared by all thirty lookups. ViewBindings.findChildViewById searches root's children and
   * their descendants, not root itself, and gives null when none has the id.
   */
  private static <T extends View> T find(View root, int id) {
    T view = ViewBindings.findChildViewById(root, id);
    if (view == null) {
      // Throws instead of returning null, so inflate stops at the first absent id. The message
      // carries that id's resource name, for example one ending in id/comment_sheet_send.
      throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
    }
    // The cast to T is unchecked, so a mismatched view class fails in inflate when it is passed to
    // the constructor, not here.
    return view;
  }
}
