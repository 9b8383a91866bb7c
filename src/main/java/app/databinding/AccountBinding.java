/*
 * The account screen's views (layout activity_account), bound by hand in AccountActivity.onCreate
 * in the order of the constructor's arguments.
 */
package app.databinding;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Every field is final and set once in the constructor. Twenty-four views arrive as arguments in
 * declaration order, and the last seven are searched for under root, so the object never changes
 * after it is built.
 */
public final class AccountBinding {
    /**
     * Besides being the screen's top view, root is the parent the constructor searches for the
     * seven looked-up views, so it must already hold the whole inflated layout.
     */
    public final LinearLayout root;
    public final TextView badgeText;
    public final FrameLayout avatarContainer;
    public final ImageView avatarImage;
    public final TextView avatarInitials;
    public final ImageView guestAvatar;
    public final ImageView closeButton;
    public final TextView nameText;
    public final TextView displayNameText;
    public final TextView profileHintText;
    public final LinearLayout subscriptionRow;
    public final TextView planText;
    public final LinearLayout deleteRow;
    public final LinearLayout emailRow;
    public final LinearLayout helpRow;
    public final LinearLayout notificationsRow;
    public final LinearLayout passwordRow;
    public final LinearLayout privacyRow;
    public final LinearLayout profileRow;
    public final TextView signInButton;
    public final LinearLayout signOutRow;
    public final TextView sectionLabelText;
    public final TextView titleText;
    public final TextView usernameText;
    /** The code row (InputDialogClickListener disables it while a code is sent); looked up from root. */
    public final LinearLayout redeemCodeRow;
    /** My ratings (AccountClickListener kind 9). */
    public final LinearLayout ratingsRow;
    /** The Google-link row, its title, subtitle and button, and the verify hint (app.account.refreshAccount); looked up from root. */
    public final LinearLayout linkRow;
    /**
     * These four are found by id rather than passed in. A view of another class under the same id
     * fails with ClassCastException when the constructor assigns it.
     */
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView linkButton;
    public final TextView hintView;

    /**
     * Same-typed neighbours such as nameText, displayNameText and profileHintText can be swapped
     * at a call site without a compile error, so callers must keep this exact parameter order.
     */
    public AccountBinding(
            LinearLayout root,
            TextView badgeText,
            FrameLayout avatarContainer,
            ImageView avatarImage,
            TextView avatarInitials,
            ImageView guestAvatar,
            ImageView closeButton,
            TextView nameText,
            TextView displayNameText,
            TextView profileHintText,
            LinearLayout subscriptionRow,
            TextView planText,
            LinearLayout deleteRow,
            LinearLayout emailRow,
            LinearLayout helpRow,
            LinearLayout notificationsRow,
            LinearLayout passwordRow,
            LinearLayout privacyRow,
            LinearLayout profileRow,
            TextView signInButton,
            LinearLayout signOutRow,
            TextView sectionLabelText,
            TextView titleText,
            TextView usernameText) {
        // The positional fields are stored first, and the lookups below read only root, so these
        // assignments and the searches do not depend on each other's order.
        this.root = root;
        this.badgeText = badgeText;
        this.avatarContainer = avatarContainer;
        this.avatarImage = avatarImage;
        this.avatarInitials = avatarInitials;
        this.guestAvatar = guestAvatar;
        this.closeButton = closeButton;
        this.nameText = nameText;
        this.displayNameText = displayNameText;
        this.profileHintText = profileHintText;
        this.subscriptionRow = subscriptionRow;
        this.planText = planText;
        this.deleteRow = deleteRow;
        this.emailRow = emailRow;
        this.helpRow = helpRow;
        this.notificationsRow = notificationsRow;
        this.passwordRow = passwordRow;
        this.privacyRow = privacyRow;
        this.profileRow = profileRow;
        this.signInButton = signInButton;
        this.signOutRow = signOutRow;
        this.sectionLabelText = sectionLabelText;
        this.titleText = titleText;
        this.usernameText = usernameText;
        // findViewById returns null when no view with that id is under root, and nothing here
        // checks it. Each of these seven fields can therefore be null, and callers meet that only
        // when they use it.
        this.redeemCodeRow = root.findViewById(com.garvenix.orgss.R.id.redeemCodeRow);
        this.ratingsRow = root.findViewById(com.garvenix.orgss.R.id.ratingsRow);
        this.linkRow = root.findViewById(com.garvenix.orgss.R.id.linkRow);
        this.titleView = root.findViewById(com.garvenix.orgss.R.id.titleView);
        this.subtitleView = root.findViewById(com.garvenix.orgss.R.id.subtitleView);
        this.linkButton = root.findViewById(com.garvenix.orgss.R.id.linkButton);
        this.hintView = root.findViewById(com.garvenix.orgss.R.id.hintView);
    }
}
