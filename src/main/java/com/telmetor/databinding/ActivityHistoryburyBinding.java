/*
 * Binds R.layout.activity_historybury, keeping its ListView and loading TextView as final fields
 * under a ConstraintLayout root. bind is the single place instances are made, reached directly or
 * via inflate, and it throws instead of returning when either view is absent.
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

public final class ActivityHistoryburyBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ListView listbury;

  @NonNull
  public final TextView loadingstr;

  private ActivityHistoryburyBinding(@NonNull ConstraintLayout rootView, @NonNull ListView listbury,
      @NonNull TextView loadingstr) {
    this.rootView = rootView;
    this.listbury = listbury;
    this.loadingstr = loadingstr;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHistoryburyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHistoryburyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for its layout parameters. Attaching is left to addView below,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_historybury, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHistoryburyBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block.
    int id;
    // listbury is checked before loadingstr, so when both are missing the error names listbury.
    missingId: {
      id = R.id.listbury;
      ListView listbury = ViewBindings.findChildViewById(rootView, id);
      if (listbury == null) {
        break missingId;
      }

      id = R.id.loadingstr;
      TextView loadingstr = ViewBindings.findChildViewById(rootView, id);
      if (loadingstr == null) {
        break missingId;
      }

      return new ActivityHistoryburyBinding((ConstraintLayout) rootView, listbury, loadingstr);
    }
    // Reached only via break; the message is built from the resource name of the id that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
