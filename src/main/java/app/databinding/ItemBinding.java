/*
 * The views of the avatar rows (actor, company and channel rows): a LinearLayout root holding an
 * avatar image, its initials, a title and a subtitle. The home adapter reads the title as name and
 * the subtitle as count; inflate() builds the company row (layout item_company_row).
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garvenix.orgs.R;
import com.google.android.material.imageview.ShapeableImageView;

public final class ItemBinding implements ViewBinding {
  public final LinearLayout root;
  public final ShapeableImageView avatar;
  public final TextView initials;
  public final TextView title;
  public final TextView subtitle;
  public final TextView name;
  public final TextView count;

  public ItemBinding(LinearLayout root, ShapeableImageView avatar, TextView initials,
      TextView title, TextView subtitle) {
    this.root = root;
    this.avatar = avatar;
    this.initials = initials;
    this.title = title;
    this.subtitle = subtitle;
    this.name = title;
    this.count = subtitle;
  }

  @Override
  public LinearLayout getRoot() {
    return root;
  }

  public static ItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_company_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new ItemBinding((LinearLayout) root,
        find(root, R.id.company_avatar), find(root, R.id.initials_view),
        find(root, R.id.company_name), find(root, R.id.company_details));
  }

  private static <T extends View> T find(View root, int id) {
    T view = ViewBindings.findChildViewById(root, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
    }
    return view;
  }
}
