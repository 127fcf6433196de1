/*
 * Binds R.layout.activity_friendsearch, holding an EditText, a ListView and a TextView as final
 * fields beside the ConstraintLayout root. Instances come only from bind, called either directly
 * or through the inflate overloads, and only after all three views have been found.
 */
package com.telmetor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telmetor.R;

public final class ActivityFriendsearchBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText editkeyword;

  @NonNull
  public final ListView listfriendsearch;

  @NonNull
  public final TextView loadingstr;

  private ActivityFriendsearchBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText editkeyword, @NonNull ListView listfriendsearch,
      @NonNull TextView loadingstr) {
    this.rootView = rootView;
    this.editkeyword = editkeyword;
    this.listfriendsearch = listfriendsearch;
    this.loadingstr = loadingstr;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFriendsearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the returned root is left detached for the caller to
    // place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFriendsearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is fixed here so the inflater never attaches. Attachment happens once, through
    // addView, when attachToParent is true, and that path needs parent to be non-null.
    View root = inflater.inflate(R.layout.activity_friendsearch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFriendsearchBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block.
    int id;
    // Lookups run in the order editkeyword, listfriendsearch, loadingstr. id is updated before
    // each one so the error path below knows which lookup failed.
    missingId: {
      id = R.id.editkeyword;
      EditText editkeyword = ViewBindings.findChildViewById(rootView, id);
      if (editkeyword == null) {
        break missingId;
      }

      id = R.id.listfriendsearch;
      ListView listfriendsearch = ViewBindings.findChildViewById(rootView, id);
      if (listfriendsearch == null) {
        break missingId;
      }

      id = R.id.loadingstr;
      TextView loadingstr = ViewBindings.findChildViewById(rootView, id);
      if (loadingstr == null) {
        break missingId;
      }

      return new ActivityFriendsearchBinding((ConstraintLayout) rootView, editkeyword,
          listfriendsearch, loadingstr);
    }
    // getResourceName turns the numeric id back into its resource name for the message; for
    // example, a missing listfriendsearch is reported by name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
