/*
 * Looks up four required views in a source view and assigns them to the search activity's fields.
 * unbind nulls those fields and clears target, which marks this binder as used.
 */
package com.drasavik.drasavik.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drasavik.drasavik.R;

/**
 * Binds the search screen views. There are no click handlers, so unbind only clears fields.
 */
public class SearchActivity_ViewBinding implements Unbinder {
  private SearchActivity target;

  @UiThread
  public SearchActivity_ViewBinding(SearchActivity target) {
    // Lookups use the decor view, so the content view must be set first.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SearchActivity_ViewBinding(SearchActivity target, View source) {
    this.target = target;

    // mainView is kept as a plain View with no cast, so any view type under this id is accepted.
    target.mainView = Utils.findRequiredView(source, R.id.searchContentView, "field 'mainView'");
    // findRequiredViewAsType fails at once if the id is absent or the view is not an ImageView.
    target.loader = Utils.findRequiredViewAsType(source, R.id.searchLoading, "field 'loader'", ImageView.class);
    target.searchList = Utils.findRequiredViewAsType(source, R.id.searchList, "field 'searchList'", RecyclerView.class);
    target.noResult = Utils.findRequiredViewAsType(source, R.id.searchNoResult, "field 'noResult'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SearchActivity target = this.target;
    // This guard makes a second unbind throw instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mainView = null;
    target.loader = null;
    target.searchList = null;
    target.noResult = null;
  }
}
