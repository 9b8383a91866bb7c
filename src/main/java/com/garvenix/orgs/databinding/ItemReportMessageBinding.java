/*
 * The views of one message of a report thread (layout item_report_message): the bubble's text,
 * its author label and its time, inflated by ReportMessageAdapter for PixelRowHolder.
 */
package com.garvenix.orgs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.garvenix.orgs.R;

public final class ItemReportMessageBinding implements ViewBinding {
  public final LinearLayout root;
  public final TextView body;
  public final TextView author;
  public final TextView timestamp;

  private ItemReportMessageBinding(LinearLayout root, TextView body, TextView author, TextView timestamp) {
    this.root = root;
    this.body = body;
    this.author = author;
    this.timestamp = timestamp;
  }

  @Override
  public LinearLayout getRoot() {
    return root;
  }

  public static ItemReportMessageBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View view = inflater.inflate(R.layout.item_report_message, parent, false);
    if (attachToParent) {
      parent.addView(view);
    }
    return new ItemReportMessageBinding((LinearLayout) view,
        view.findViewById(R.id.report_message_body),
        view.findViewById(R.id.report_message_author),
        view.findViewById(R.id.report_message_time));
  }
}
