/*
 * The views of the sign-in sheet (layout sheet_auth) that AuthDialogs shows and fills.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garvenix.orgs.R;

/**
 * The constructor is private, so inflate is the only way to get an instance. It either returns a
 * binding whose every view field is non-null or throws before building one.
 */
public final class AuthContentBinding implements ViewBinding {
  /**
   * Kept private and handed out only through getRoot, the one member the ViewBinding interface
   * requires.
   */
  private final NestedScrollView rootView;
  public final LinearLayout authForm;
  public final TextView sheetTitle;
  public final ImageView authCloseButton;
  public final TextView loginTab;
  public final TextView registerTab;
  public final TextView loginNameLabel;
  public final EditText loginNameInput;
  public final TextView loginUsernameLabel;
  public final EditText loginUsernameInput;
  public final EditText loginEmailInput;
  public final EditText loginPasswordInput;
  public final TextView loginLegalMessage;
  public final TextView loginSuccessMessage;
  public final FrameLayout loginSubmitButton;
  public final TextView loginSubmitLabel;
  public final ProgressBar loginProgress;
  public final TextView authGoogleButton;

  /**
   * Takes the views in the same order inflate looks them up. The arguments are stored without
   * further checks because find has already rejected nulls.
   */
  private AuthContentBinding(NestedScrollView rootView,
      LinearLayout authForm,
      TextView sheetTitle,
      ImageView authCloseButton,
      TextView loginTab,
      TextView registerTab,
      TextView loginNameLabel,
      EditText loginNameInput,
      TextView loginUsernameLabel,
      EditText loginUsernameInput,
      EditText loginEmailInput,
      EditText loginPasswordInput,
      TextView loginLegalMessage,
      TextView loginSuccessMessage,
      FrameLayout loginSubmitButton,
      TextView loginSubmitLabel,
      ProgressBar loginProgress,
      TextView authGoogleButton) {
    this.rootView = rootView;
    this.authForm = authForm;
    this.sheetTitle = sheetTitle;
    this.authCloseButton = authCloseButton;
    this.loginTab = loginTab;
    this.registerTab = registerTab;
    this.loginNameLabel = loginNameLabel;
    this.loginNameInput = loginNameInput;
    this.loginUsernameLabel = loginUsernameLabel;
    this.loginUsernameInput = loginUsernameInput;
    this.loginEmailInput = loginEmailInput;
    this.loginPasswordInput = loginPasswordInput;
    this.loginLegalMessage = loginLegalMessage;
    this.loginSuccessMessage = loginSuccessMessage;
    this.loginSubmitButton = loginSubmitButton;
    this.loginSubmitLabel = loginSubmitLabel;
    this.loginProgress = loginProgress;
    this.authGoogleButton = authGoogleButton;
  }

  /**
   * Overrides getRoot with the narrower NestedScrollView return type, so callers get the scroll
   * view without a cast.
   */
  @Override
  public NestedScrollView getRoot() {
    return rootView;
  }

  public static AuthContentBinding inflate(LayoutInflater inflater) {
    // With a null parent and attachToRoot false, the tree is returned detached, and the root's
    // layout_ attributes produce no LayoutParams until a caller adds it somewhere.
    View root = inflater.inflate(R.layout.sheet_auth, null, false);
    // The cast throws ClassCastException if the layout's top view is not a NestedScrollView. The
    // finds then run left to right, so the first missing id throws and the later ones are never
    // looked up.
    return new AuthContentBinding((NestedScrollView) root,
        find(root, R.id.auth_form),
        find(root, R.id.sheet_title),
        find(root, R.id.auth_close_button),
        find(root, R.id.login_tab),
        find(root, R.id.register_tab),
        find(root, R.id.login_name_label),
        find(root, R.id.login_name_input),
        find(root, R.id.login_username_label),
        find(root, R.id.login_username_input),
        find(root, R.id.login_email_input),
        find(root, R.id.login_password_input),
        find(root, R.id.login_legal_message),
        find(root, R.id.login_success_message),
        find(root, R.id.login_submit_button),
        find(root, R.id.login_submit_label),
        find(root, R.id.login_progress),
        find(root, R.id.auth_google_button));
  }

  /**
   * T is inferred from the constructor parameter each call feeds. Because the cast is unchecked
   * here, a view of the wrong class surfaces as ClassCastException in inflate, not in this method.
   */
  private static <T extends View> T find(View root, int id) {
    T view = ViewBindings.findChildViewById(root, id);
    if (view == null) {
      // getResourceName gives the full package:id/entry form, ending for example in id/login_tab,
      // so the message names the missing id.
      throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
    }
    return view;
  }
}
