/*
 * Binds R.layout.activity_friendburylist, exposing its GridView, ListView and loading TextView as
 * typed final fields under a ConstraintLayout root. Both inflate overloads end in bind. bind finds
 * the three views in a fixed order and builds the binding only when all are present; otherwise it
 * throws with the name of the first absent id.
 */
package com.telmetor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telmetor.R;

public final class ActivityFriendburylistBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final GridView friendburylistgridView;

  @NonNull
  public final ListView listfriendburylist;

  @NonNull
  public final TextView loadingstr;

  private ActivityFriendburylistBinding(@NonNull ConstraintLayout rootView,
      @NonNull GridView friendburylistgridView, @NonNull ListView listfriendburylist,
      @NonNull TextView loadingstr) {
    this.rootView = rootView;
    this.friendburylistgridView = friendburylistgridView;
    this.listfriendburylist = listfriendburylist;
    this.loadingstr = loadingstr;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFriendburylistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFriendburylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only supplies layout parameters. Attaching is done below with addView,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_friendburylist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFriendburylistBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block.
    int id;
    // The label lets any failed lookup jump past the return to the shared error path, while id
    // keeps the failing value.
    missingId: {
      id = R.id.friendburylistgridView;
      GridView friendburylistgridView = ViewBindings.findChildViewById(rootView, id);
      if (friendburylistgridView == null) {
        break missingId;
      }

      id = R.id.listfriendburylist;
      ListView listfriendburylist = ViewBindings.findChildViewById(rootView, id);
      if (listfriendburylist == null) {
        break missingId;
      }

      id = R.id.loadingstr;
      TextView loadingstr = ViewBindings.findChildViewById(rootView, id);
      if (loadingstr == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout, so bind throws ClassCastException if it is given a
      // view tree whose root is another class.
      return new ActivityFriendburylistBinding((ConstraintLayout) rootView,
          friendburylistgridView, listfriendburylist, loadingstr);
    }
    // If both listfriendburylist and loadingstr are missing, only listfriendburylist is named,
    // since its lookup runs first and ends the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
