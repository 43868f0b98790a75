/*
 * Binds SeriePhotoFragment's gridView field to the RecyclerView with id photoGridView inside the
 * given view, and clears the field again on unbind.
 */
package com.drasavik.drasavik.activities.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drasavik.drasavik.R;

public class SeriePhotoFragment_ViewBinding implements Unbinder {
  private SeriePhotoFragment target;

  @UiThread
  public SeriePhotoFragment_ViewBinding(SeriePhotoFragment target, View source) {
    this.target = target;

    // The lookup requires a view with this id and type. The description string names the field in
    // the error message.
    target.gridView = Utils.findRequiredViewAsType(source, R.id.photoGridView, "field 'gridView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SeriePhotoFragment target = this.target;
    // A second unbind fails at once, because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.gridView = null;
  }
}
