/*
 * Binds R.layout.activity_historyburyevent, exposing thirteen required views as final fields under
 * a ConstraintLayout root. They include a MapView, a GridView, a ListView, an EditText, a Button,
 * a RadioGroup and two RadioButtons. The two inflate overloads inflate that layout and hand the
 * tree to bind, which can also be called on a tree the caller already has. bind checks every id in
 * a fixed order and constructs the binding only when all are present, so a caller holding an
 * instance can use any field without null checks. When a view is absent, bind throws, naming the
 * first id not found.
 */
package com.telmetor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telmetor.R;
import com.google.android.gms.maps.MapView;

public final class ActivityHistoryburyeventBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btitle;

  @NonNull
  public final GridView buryeventgridView;

  @NonNull
  public final Button buttonsend;

  @NonNull
  public final TextView bwhocandig;

  @NonNull
  public final EditText editContext;

  /**
   * The RadioGroup and the two RadioButtons are held as separate fields; this class does not check
   * how they are nested in the layout.
   */
  @NonNull
  public final RadioGroup editsexradiogroup;

  @NonNull
  public final ListView listcomment;

  @NonNull
  public final TextView loadingstr;

  /**
   * Only the reference is held; nothing here forwards lifecycle calls to the MapView.
   */
  @NonNull
  public final MapView map;

  @NonNull
  public final RadioButton radioa;

  @NonNull
  public final RadioButton radiob;

  @NonNull
  public final TextView textView1;

  @NonNull
  public final TextView textView2;

  /**
   * Private, so every instance passes through bind, and each argument is a view already found
   * under rootView.
   */
  private ActivityHistoryburyeventBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btitle, @NonNull GridView buryeventgridView, @NonNull Button buttonsend,
      @NonNull TextView bwhocandig, @NonNull EditText editContext,
      @NonNull RadioGroup editsexradiogroup, @NonNull ListView listcomment,
      @NonNull TextView loadingstr, @NonNull MapView map, @NonNull RadioButton radioa,
      @NonNull RadioButton radiob, @NonNull TextView textView1, @NonNull TextView textView2) {
    this.rootView = rootView;
    this.btitle = btitle;
    this.buryeventgridView = buryeventgridView;
    this.buttonsend = buttonsend;
    this.bwhocandig = bwhocandig;
    this.editContext = editContext;
    this.editsexradiogroup = editsexradiogroup;
    this.listcomment = listcomment;
    this.loadingstr = loadingstr;
    this.map = map;
    this.radioa = radioa;
    this.radiob = radiob;
    this.textView1 = textView1;
    this.textView2 = textView2;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHistoryburyeventBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the returned root is detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHistoryburyeventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches by itself. When attachToParent is true, the root is added once
    // through addView, so parent must then be non-null.
    View root = inflater.inflate(R.layout.activity_historyburyevent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHistoryburyeventBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block.
    int id;
    // The block spans all thirteen lookups; a null at any step breaks out with id still set to
    // that step's id.
    missingId: {
      id = R.id.btitle;
      TextView btitle = ViewBindings.findChildViewById(rootView, id);
      if (btitle == null) {
        break missingId;
      }

      id = R.id.buryeventgridView;
      GridView buryeventgridView = ViewBindings.findChildViewById(rootView, id);
      if (buryeventgridView == null) {
        break missingId;
      }

      id = R.id.buttonsend;
      Button buttonsend = ViewBindings.findChildViewById(rootView, id);
      if (buttonsend == null) {
        break missingId;
      }

      id = R.id.bwhocandig;
      TextView bwhocandig = ViewBindings.findChildViewById(rootView, id);
      if (bwhocandig == null) {
        break missingId;
      }

      id = R.id.editContext;
      EditText editContext = ViewBindings.findChildViewById(rootView, id);
      if (editContext == null) {
        break missingId;
      }

      id = R.id.editsexradiogroup;
      RadioGroup editsexradiogroup = ViewBindings.findChildViewById(rootView, id);
      if (editsexradiogroup == null) {
        break missingId;
      }

      id = R.id.listcomment;
      ListView listcomment = ViewBindings.findChildViewById(rootView, id);
      if (listcomment == null) {
        break missingId;
      }

      id = R.id.loadingstr;
      TextView loadingstr = ViewBindings.findChildViewById(rootView, id);
      if (loadingstr == null) {
        break missingId;
      }

      id = R.id.map;
      MapView map = ViewBindings.findChildViewById(rootView, id);
      if (map == null) {
        break missingId;
      }

      id = R.id.radioa;
      RadioButton radioa = ViewBindings.findChildViewById(rootView, id);
      if (radioa == null) {
        break missingId;
      }

      id = R.id.radiob;
      RadioButton radiob = ViewBindings.findChildViewById(rootView, id);
      if (radiob == null) {
        break missingId;
      }

      id = R.id.textView1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout after all lookups succeed, so a root of another class
      // fails here with ClassCastException.
      return new ActivityHistoryburyeventBinding((ConstraintLayout) rootView, btitle,
          buryeventgridView, buttonsend, bwhocandig, editContext, editsexradiogroup, listcomment,
          loadingstr, map, radioa, radiob, textView1, textView2);
    }
    // Example: if btitle through editContext resolve but editsexradiogroup does not, id is
    // R.id.editsexradiogroup and its resource name goes into the message. Later ids are never
    // looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
