/*
 * Binds R.layout.activity_historymylist, holding its ListView and loading TextView as final fields
 * beside the ConstraintLayout root. Both inflate overloads feed bind, which builds the binding
 * only when both views exist and otherwise throws, naming the first missing id.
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

public final class ActivityHistorymylistBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ListView listmylist;

  @NonNull
  public final TextView loadingstr;

  private ActivityHistorymylistBinding(@NonNull ConstraintLayout rootView,
      @NonNull ListView listmylist, @NonNull TextView loadingstr) {
    this.rootView = rootView;
    this.listmylist = listmylist;
    this.loadingstr = loadingstr;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHistorymylistBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so nothing is attached and the root is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHistorymylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation itself never attaches. When attachToParent is true, addView does it once, which
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_historymylist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHistorymylistBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block.
    int id;
    missingId: {
      id = R.id.listmylist;
      ListView listmylist = ViewBindings.findChildViewById(rootView, id);
      if (listmylist == null) {
        break missingId;
      }

      id = R.id.loadingstr;
      TextView loadingstr = ViewBindings.findChildViewById(rootView, id);
      if (loadingstr == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout; any other root class throws
      // ClassCastException here.
      return new ActivityHistorymylistBinding((ConstraintLayout) rootView, listmylist, loadingstr);
    }
    // id is whichever lookup broke out of the block, for example R.id.loadingstr when listmylist
    // was found but loadingstr was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
