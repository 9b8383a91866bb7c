/*
 * The views of a list's ad row (layout item_ad_row): a FrameLayout root and the container the
 * native ad is attached to (container and adContainer name the same view).
 */
package appset.client;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garvenix.orgs.R;

public final class AdItemBinding implements ViewBinding {
  public final FrameLayout root;
  public final FrameLayout container;
  public final FrameLayout adContainer;

  public AdItemBinding(FrameLayout root, FrameLayout container) {
    this.root = root;
    this.container = container;
    this.adContainer = container;
  }

  @Override
  public FrameLayout getRoot() {
    return root;
  }

  public static AdItemBinding inflate(LayoutInflater inflater, ViewGroup parent) {
    return inflate(inflater, parent, false);
  }

  public static AdItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_ad_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    FrameLayout container = ViewBindings.findChildViewById(root, R.id.ad_row_container);
    if (container == null) {
      throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(R.id.ad_row_container));
    }
    return new AdItemBinding((FrameLayout) root, container);
  }
}
