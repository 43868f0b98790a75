/*
 * Connects the fragment's annotated fields and focus handlers to the inflated layout. The
 * constructor looks up each id, checks its view type, stores it on the fragment, and forwards
 * focus changes of the two date fields to beforeClickHandler and afterClickHandler. unbind
 * reverses all of this once and throws on a second call.
 */
package com.drasavik.drasavik.activities.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drasavik.drasavik.R;

public class AdvancedSearchActivityFragment_ViewBinding implements Unbinder {
  private AdvancedSearchActivityFragment target;

  private View btnBeforeView;

  private View btnAfterView;

  @UiThread
  public AdvancedSearchActivityFragment_ViewBinding(final AdvancedSearchActivityFragment target,
      View source) {
    this.target = target;

    View view;
    // Each lookup fails with an error naming the field if the id is missing or the view has the
    // wrong type.
    target.genreInput = Utils.findRequiredViewAsType(source, R.id.asGenreInput, "field 'genreInput'", AutoCompleteTextView.class);
    target.genreList = Utils.findRequiredViewAsType(source, R.id.asGenreList, "field 'genreList'", RecyclerView.class);
    target.networkInput = Utils.findRequiredViewAsType(source, R.id.asNetworksInput, "field 'networkInput'", AutoCompleteTextView.class);
    target.networkList = Utils.findRequiredViewAsType(source, R.id.asNetworkList, "field 'networkList'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.asBtnBefore, "field 'btnBefore' and method 'beforeClickHandler'");
    target.btnBefore = Utils.castView(view, R.id.asBtnBefore, "field 'btnBefore'", EditText.class);
    // The date views are kept here so unbind can remove their focus listeners after the fragment's
    // fields are nulled.
    btnBeforeView = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        // Passes on only whether the field gained or lost focus; the handler opens the picker when
        // it gained focus.
        target.beforeClickHandler(p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.asBtnAfter, "field 'btnAfter' and method 'afterClickHandler'");
    target.btnAfter = Utils.castView(view, R.id.asBtnAfter, "field 'btnAfter'", EditText.class);
    btnAfterView = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.afterClickHandler(p1);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AdvancedSearchActivityFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so any later call hits the check above and throws.
    this.target = null;

    target.genreInput = null;
    target.genreList = null;
    target.networkInput = null;
    target.networkList = null;
    target.btnBefore = null;
    target.btnAfter = null;

    // Removing the listeners stops a focus change from calling into the fragment after its views
    // have been released.
    btnBeforeView.setOnFocusChangeListener(null);
    btnBeforeView = null;
    btnAfterView.setOnFocusChangeListener(null);
    btnAfterView = null;
  }
}
