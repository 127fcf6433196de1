/*
 * Binds R.layout.activity_friendwhoaddme, keeping its ListView and two TextViews as final fields
 * under a ConstraintLayout root. The inflate overloads inflate the layout and pass the result to
 * bind. bind checks the three ids in order and either builds the binding or throws, naming the
 * first id not found.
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

public final class ActivityFriendwhoaddmeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ListView listfriendwhoaddme;

  @NonNull
  public final TextView loadingstr;

  @NonNull
  public final TextView textView;

  /**
   * Private, so callers obtain an instance only through bind, which ensures each argument was
   * found under rootView.
   */
  private ActivityFriendwhoaddmeBinding(@NonNull ConstraintLayout rootView,
      @NonNull ListView listfriendwhoaddme, @NonNull TextView loadingstr,
      @NonNull TextView textView) {
    this.rootView = rootView;
    this.listfriendwhoaddme = listfriendwhoaddme;
    this.loadingstr = loadingstr;
    this.textView = textView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFriendwhoaddmeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFriendwhoaddmeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and then calling addView attaches the root at most once. If
    // attachToParent is true and parent is null, the call fails at addView.
    View root = inflater.inflate(R.layout.activity_friendwhoaddme, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFriendwhoaddmeBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block.
    int id;
    missingId: {
      id = R.id.listfriendwhoaddme;
      ListView listfriendwhoaddme = ViewBindings.findChildViewById(rootView, id);
      if (listfriendwhoaddme == null) {
        break missingId;
      }

      id = R.id.loadingstr;
      TextView loadingstr = ViewBindings.findChildViewById(rootView, id);
      if (loadingstr == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // Reached only when all three lookups returned views. The root is cast to ConstraintLayout,
      // which must be its actual class.
      return new ActivityFriendwhoaddmeBinding((ConstraintLayout) rootView, listfriendwhoaddme,
          loadingstr, textView);
    }
    // id holds the last id tried, which is the missing one; for example, it is R.id.textView when
    // the list and loadingstr were found but textView was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
