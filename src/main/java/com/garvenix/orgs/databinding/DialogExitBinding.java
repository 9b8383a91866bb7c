/*
 * The views of the exit confirmation sheet (layout dialog_exit) that MainActivity's back press
 * shows: the title, the cancel and exit buttons, and the content LinearLayout (the root) that
 * DialogShowListener's mode 0 asks for insets once the sheet is shown.
 */
package com.garvenix.orgs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garvenix.orgs.R;

public final class DialogExitBinding implements ViewBinding {
  public final LinearLayout content;
  public final TextView titleText;
  public final Button cancelButton;
  public final Button exitButton;

  private DialogExitBinding(LinearLayout content, TextView titleText, Button cancelButton,
      Button exitButton) {
    this.content = content;
    this.titleText = titleText;
    this.cancelButton = cancelButton;
    this.exitButton = exitButton;
  }

  @Override
  public LinearLayout getRoot() {
    return content;
  }

  public static DialogExitBinding inflate(LayoutInflater inflater) {
    View root = inflater.inflate(R.layout.dialog_exit, null, false);
    return new DialogExitBinding((LinearLayout) root,
        find(root, R.id.exit_title),
        find(root, R.id.exit_cancel),
        find(root, R.id.exit_confirm));
  }

  private static <T extends View> T find(View root, int id) {
    T view = ViewBindings.findChildViewById(root, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
    }
    return view;
  }
}
