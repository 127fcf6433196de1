/*
 * Inflates or binds the info layout and exposes its grid, list and loading text as typed fields
 * next to the ConstraintLayout root. Both inflate overloads lead into bind. bind looks up each
 * required child by id and calls the private constructor only when all three lookups succeed. If
 * any lookup fails, bind throws instead, with a message naming the resource of the first view that
 * was not found.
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

/**
 * Holds typed handles to the views of R.layout.fragment_info, none null after bind.
 */
public final class FragmentHomeBinding implements ViewBinding {
  /**
   * The layout root must be a ConstraintLayout, because bind casts it to one.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final GridView infogridView;

  @NonNull
  public final ListView listinfo;

  @NonNull
  public final TextView loadingstr;

  private FragmentHomeBinding(@NonNull ConstraintLayout rootView, @NonNull GridView infogridView,
      @NonNull ListView listinfo, @NonNull TextView loadingstr) {
    this.rootView = rootView;
    this.infogridView = infogridView;
    this.listinfo = listinfo;
    this.loadingstr = loadingstr;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Nothing is attached and no parent is passed, so the caller must add getRoot() to a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false for attachToRoot makes inflate return the layout root instead of parent;
    // attaching is then done by hand, so parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block.
    int id;
    missingId: {
      id = R.id.infogridView;
      GridView infogridView = ViewBindings.findChildViewById(rootView, id);
      if (infogridView == null) {
        break missingId;
      }

      id = R.id.listinfo;
      ListView listinfo = ViewBindings.findChildViewById(rootView, id);
      if (listinfo == null) {
        break missingId;
      }

      id = R.id.loadingstr;
      TextView loadingstr = ViewBindings.findChildViewById(rootView, id);
      if (loadingstr == null) {
        break missingId;
      }

      // Reached only after all three lookups returned a view, which is why every public field is
      // set when a binding exists.
      return new FragmentHomeBinding((ConstraintLayout) rootView, infogridView, listinfo,
          loadingstr);
    }
    // id still holds the id whose lookup came back null, because each step assigns it before
    // searching; the message therefore names exactly that entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
