/*
 * Finds the two ImageViews of PhotoActivityFragment in the inflated layout and assigns them to its
 * fields. unbind sets those fields back to null and works once only: a second call throws
 * IllegalStateException because target is already cleared.
 */
package com.drasavik.drasavik.activities.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drasavik.drasavik.R;

public class PhotoActivityFragment_ViewBinding implements Unbinder {
  private PhotoActivityFragment target;

  @UiThread
  public PhotoActivityFragment_ViewBinding(PhotoActivityFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when the id is missing, so both ids must exist in the layout.
    target.photoView = Utils.findRequiredViewAsType(source, R.id.pfsImage, "field 'photoView'", ImageView.class);
    target.loader = Utils.findRequiredViewAsType(source, R.id.pfsLoader, "field 'loader'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PhotoActivityFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.photoView = null;
    target.loader = null;
  }
}
