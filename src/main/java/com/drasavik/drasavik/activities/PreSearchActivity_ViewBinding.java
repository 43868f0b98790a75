/*
 * Connects PreSearchActivity's annotated views and its waitingClick handler to the laid-out views,
 * and detaches them again in unbind. The constructor must run after the layout is set, since it
 * looks up each view by id and fails if one is absent; unbind nulls the fields and the listener
 * and may be called only once.
 */
package com.drasavik.drasavik.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.drasavik.drasavik.R;
import com.drasavik.drasavik.views.SearchCard;

public class PreSearchActivity_ViewBinding implements Unbinder {
  private PreSearchActivity target;

  private View waitingSeeAllView;

  @UiThread
  public PreSearchActivity_ViewBinding(PreSearchActivity target) {
    // Uses the window's decor view as the root for all lookups.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PreSearchActivity_ViewBinding(final PreSearchActivity target, View source) {
    this.target = target;

    View view;
    target.trendingCard = Utils.findRequiredViewAsType(source, R.id.preTrends, "field 'trendingCard'", SearchCard.class);
    target.popularCard = Utils.findRequiredViewAsType(source, R.id.prePropular, "field 'popularCard'", SearchCard.class);
    target.waitingList = Utils.findRequiredViewAsType(source, R.id.waitingList, "field 'waitingList'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.waitingSeeAll, "method 'waitingClick'");
    waitingSeeAllView = view;
    // Debouncing drops a quick repeat tap, so one tap starts one SearchActivity.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.waitingClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PreSearchActivity target = this.target;
    // A second call throws, because target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.trendingCard = null;
    target.popularCard = null;
    target.waitingList = null;

    waitingSeeAllView.setOnClickListener(null);
    waitingSeeAllView = null;
  }
}
