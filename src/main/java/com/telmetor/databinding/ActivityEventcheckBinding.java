/*
 * Wraps the view tree of R.layout.activity_eventcheck and exposes its thirteen required child
 * views as typed final fields under a ConstraintLayout root. Callers either inflate the layout
 * through one of the two inflate overloads, which both end in bind, or call bind directly on a
 * view tree they already hold. bind resolves every id before the constructor runs, so an instance
 * exists only when all thirteen views were found. Otherwise it throws, naming the first absent id.
 * The fields are fixed after construction, and the binding keeps no other state.
 */
package com.telmetor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telmetor.R;
import com.google.android.gms.maps.MapView;

public final class ActivityEventcheckBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView bpic;

  @NonNull
  public final TextView breport;

  @NonNull
  public final TextView bstr;

  @NonNull
  public final TextView btitle;

  @NonNull
  public final GridView eventcheckgridView;

  /**
   * Only the reference is held here; nothing in this class forwards lifecycle calls to the
   * MapView.
   */
  @NonNull
  public final MapView map;

  @NonNull
  public final TableLayout mytableRow;

  @NonNull
  public final TableRow tableRow1;

  @NonNull
  public final TextView textdistance;

  @NonNull
  public final TextView textlat;

  @NonNull
  public final TextView textlng;

  @NonNull
  public final TextView textmsg;

  @NonNull
  public final ImageView whopic;

  /**
   * Private, so bind is the only way to build an instance, and it passes in views it has already
   * checked are non-null.
   */
  private ActivityEventcheckBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView bpic,
      @NonNull TextView breport, @NonNull TextView bstr, @NonNull TextView btitle,
      @NonNull GridView eventcheckgridView, @NonNull MapView map, @NonNull TableLayout mytableRow,
      @NonNull TableRow tableRow1, @NonNull TextView textdistance, @NonNull TextView textlat,
      @NonNull TextView textlng, @NonNull TextView textmsg, @NonNull ImageView whopic) {
    this.rootView = rootView;
    this.bpic = bpic;
    this.breport = breport;
    this.bstr = bstr;
    this.btitle = btitle;
    this.eventcheckgridView = eventcheckgridView;
    this.map = map;
    this.mytableRow = mytableRow;
    this.tableRow1 = tableRow1;
    this.textdistance = textdistance;
    this.textlat = textlat;
    this.textlng = textlng;
    this.textmsg = textmsg;
    this.whopic = whopic;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with no parent and no attaching, so the returned root is left detached for the
   * caller to place.
   */
  @NonNull
  public static ActivityEventcheckBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates with attachToRoot false, so the parent only supplies layout parameters, and
   * then adds the root itself when asked. attachToParent true therefore needs a non-null parent,
   * since addView is called on it.
   */
  @NonNull
  public static ActivityEventcheckBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_eventcheck, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEventcheckBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block.
    int id;
    missingId: {
      id = R.id.bpic;
      ImageView bpic = ViewBindings.findChildViewById(rootView, id);
      if (bpic == null) {
        break missingId;
      }

      id = R.id.breport;
      TextView breport = ViewBindings.findChildViewById(rootView, id);
      if (breport == null) {
        break missingId;
      }

      id = R.id.bstr;
      TextView bstr = ViewBindings.findChildViewById(rootView, id);
      if (bstr == null) {
        break missingId;
      }

      id = R.id.btitle;
      TextView btitle = ViewBindings.findChildViewById(rootView, id);
      if (btitle == null) {
        break missingId;
      }

      id = R.id.eventcheckgridView;
      GridView eventcheckgridView = ViewBindings.findChildViewById(rootView, id);
      if (eventcheckgridView == null) {
        break missingId;
      }

      id = R.id.map;
      MapView map = ViewBindings.findChildViewById(rootView, id);
      if (map == null) {
        break missingId;
      }

      id = R.id.mytableRow;
      TableLayout mytableRow = ViewBindings.findChildViewById(rootView, id);
      if (mytableRow == null) {
        break missingId;
      }

      id = R.id.tableRow1;
      TableRow tableRow1 = ViewBindings.findChildViewById(rootView, id);
      if (tableRow1 == null) {
        break missingId;
      }

      id = R.id.textdistance;
      TextView textdistance = ViewBindings.findChildViewById(rootView, id);
      if (textdistance == null) {
        break missingId;
      }

      id = R.id.textlat;
      TextView textlat = ViewBindings.findChildViewById(rootView, id);
      if (textlat == null) {
        break missingId;
      }

      id = R.id.textlng;
      TextView textlng = ViewBindings.findChildViewById(rootView, id);
      if (textlng == null) {
        break missingId;
      }

      id = R.id.textmsg;
      TextView textmsg = ViewBindings.findChildViewById(rootView, id);
      if (textmsg == null) {
        break missingId;
      }

      id = R.id.whopic;
      ImageView whopic = ViewBindings.findChildViewById(rootView, id);
      if (whopic == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ConstraintLayout. A view of any other class would
      // raise ClassCastException here, after all thirteen lookups succeeded.
      return new ActivityEventcheckBinding((ConstraintLayout) rootView, bpic, breport, bstr, btitle,
          eventcheckgridView, map, mytableRow, tableRow1, textdistance, textlat, textlng, textmsg,
          whopic);
    }
    // Reached only through a break, so id still holds the id that failed. For example, if bpic and
    // breport resolve but bstr does not, id is R.id.bstr and the message names that entry.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as a NullPointerException rather than a null field, so callers never
    // see a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
