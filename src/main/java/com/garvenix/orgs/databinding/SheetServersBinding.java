/*
 * The views of the server picker sheet (layout sheet_servers) that DownloadSheetController shows.
 */
package com.garvenix.orgs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garvenix.orgs.R;

public final class SheetServersBinding implements ViewBinding {
  private final LinearLayout rootView;
  public final TextView sheetTitle;
  public final ImageView sheetClose;
  public final TextView sheetSubtitle;
  public final TextView sheetBadge;
  public final TextView sheetMessage;
  public final TextView sheetToggle;
  public final RecyclerView sheetList;
  public final TextView sheetAction;

  private SheetServersBinding(LinearLayout rootView,
      TextView sheetTitle,
      ImageView sheetClose,
      TextView sheetSubtitle,
      TextView sheetBadge,
      TextView sheetMessage,
      TextView sheetToggle,
      RecyclerView sheetList,
      TextView sheetAction) {
    this.rootView = rootView;
    this.sheetTitle = sheetTitle;
    this.sheetClose = sheetClose;
    this.sheetSubtitle = sheetSubtitle;
    this.sheetBadge = sheetBadge;
    this.sheetMessage = sheetMessage;
    this.sheetToggle = sheetToggle;
    this.sheetList = sheetList;
    this.sheetAction = sheetAction;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static SheetServersBinding inflate(LayoutInflater inflater) {
    View root = inflater.inflate(R.layout.sheet_servers, null, false);
    return new SheetServersBinding((LinearLayout) root,
        find(root, R.id.servers_sheet_title),
        find(root, R.id.servers_sheet_close),
        find(root, R.id.servers_sheet_subtitle),
        find(root, R.id.servers_sheet_badge),
        find(root, R.id.servers_sheet_message),
        find(root, R.id.servers_sheet_toggle),
        find(root, R.id.servers_sheet_list),
        find(root, R.id.servers_sheet_action));
  }

  private static <T extends View> T find(View root, int id) {
    T view = ViewBindings.findChildViewById(root, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
    }
    return view;
  }
}
