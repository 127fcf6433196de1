/*
 * Binds R.layout.activity_historydig, keeping its ListView and loading TextView as final fields
 * under a ConstraintLayout root. Instances are made only in bind, reached directly or through
 * inflate, and only when both views are found.
 */
package com.telmetor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telmetor.R;

public final class ActivityHistorydigBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ListView listdig;

  @NonNull
  public final TextView loadingstr;

  private ActivityHistorydigBinding(@NonNull ConstraintLayout rootView, @NonNull ListView listdig,
      @NonNull TextView loadingstr) {
    this.rootView = rootView;
    this.listdig = listdig;
    this.loadingstr = loadingstr;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHistorydigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHistorydigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends layout parameters here. Attaching is done with addView below, which
    // requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_historydig, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHistorydigBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block.
    int id;
    // listdig is looked up before loadingstr, so when both are missing the message names listdig.
    missingId: {
      id = R.id.listdig;
      ListView listdig = ViewBindings.findChildViewById(rootView, id);
      if (listdig == null) {
        break missingId;
      }

      id = R.id.loadingstr;
      TextView loadingstr = ViewBindings.findChildViewById(rootView, id);
      if (loadingstr == null) {
        break missingId;
      }

      return new ActivityHistorydigBinding((ConstraintLayout) rootView, listdig, loadingstr);
    }
    // Reached only through break, so id is the failing lookup's id. The failure is thrown as a
    // NullPointerException carrying that id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
