/*
 * Connects HomeActivity's bound fields and click handlers to the views of its layout. The
 * constructor looks up each view by id, failing when a required view is absent or not of the
 * expected type. It stores the views in the activity's fields and attaches debounced listeners
 * that call menuBtnClickHandler, onCalClick, searchClickHandler and onWatchClick. unbind nulls
 * those fields and removes the four listeners, and it may run only once.
 */
package com.drasavik.drasavik.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.drasavik.drasavik.R;

public class HomeActivity_ViewBinding implements Unbinder {
  private HomeActivity target;

  /**
   * These four views are kept so that unbind can remove their click listeners. Three of them are
   * also stored as fields on the activity, but the watch button is stored only here.
   */
  private View menuBtnView;

  private View calBtnView;

  private View fabButtonView;

  private View watchBtnView;

  @UiThread
  public HomeActivity_ViewBinding(HomeActivity target) {
    // The decor view is used as the lookup root, so ids anywhere in the activity's hierarchy are
    // found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public HomeActivity_ViewBinding(final HomeActivity target, View source) {
    this.target = target;

    View view;
    target.headerImgView = Utils.findRequiredViewAsType(source, R.id.headerImgView, "field 'headerImgView'", ImageView.class);
    target.headerImgView2 = Utils.findRequiredViewAsType(source, R.id.headerImgView2, "field 'headerImgView2'", ImageView.class);
    // The container must be a RelativeLayout, or the cast step fails with an error naming this
    // field.
    target.headerImgContainer = Utils.findRequiredViewAsType(source, R.id.headerImageContainer, "field 'headerImgContainer'", RelativeLayout.class);
    target.serieListView = Utils.findRequiredViewAsType(source, R.id.serieListView, "field 'serieListView'", RecyclerView.class);
    target.headerEpisodeTitle = Utils.findRequiredViewAsType(source, R.id.headerEpisodeTitle, "field 'headerEpisodeTitle'", TextView.class);
    target.headerOverlay = Utils.findRequiredView(source, R.id.headerOverlay, "field 'headerOverlay'");
    target.noMoreContainer = Utils.findRequiredView(source, R.id.homeNoMoreContainer, "field 'noMoreContainer'");
    // One lookup provides both the menuBtn field and the menu click handler.
    view = Utils.findRequiredView(source, R.id.homeMenuBtn, "field 'menuBtn' and method 'menuBtnClickHandler'");
    target.menuBtn = Utils.castView(view, R.id.homeMenuBtn, "field 'menuBtn'", ImageButton.class);
    menuBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.menuBtnClickHandler();
      }
    });
    target.backgroundItemView = Utils.findRequiredView(source, R.id.backgroundItemView, "field 'backgroundItemView'");
    view = Utils.findRequiredView(source, R.id.homeCalendarBtn, "field 'calBtn' and method 'onCalClick'");
    target.calBtn = Utils.castView(view, R.id.homeCalendarBtn, "field 'calBtn'", ImageButton.class);
    calBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCalClick();
      }
    });
    // The fabButton field holds the ImageButton found under the search-button id, and a tap on it
    // runs searchClickHandler.
    view = Utils.findRequiredView(source, R.id.homeSearchButton, "field 'fabButton' and method 'searchClickHandler'");
    target.fabButton = Utils.castView(view, R.id.homeSearchButton, "field 'fabButton'", ImageButton.class);
    fabButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.searchClickHandler();
      }
    });
    // The watch button is bound only for its click and has no field in the activity.
    view = Utils.findRequiredView(source, R.id.homeWatchBtn, "method 'onWatchClick'");
    watchBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onWatchClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    HomeActivity target = this.target;
    // Because target is set to null on the first call, a repeated unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.headerImgView = null;
    target.headerImgView2 = null;
    target.headerImgContainer = null;
    target.serieListView = null;
    target.headerEpisodeTitle = null;
    target.headerOverlay = null;
    target.noMoreContainer = null;
    target.menuBtn = null;
    target.backgroundItemView = null;
    target.calBtn = null;
    target.fabButton = null;

    // Each stored view loses its listener before its reference is dropped, so no click can reach
    // the activity afterwards.
    menuBtnView.setOnClickListener(null);
    menuBtnView = null;
    calBtnView.setOnClickListener(null);
    calBtnView = null;
    fabButtonView.setOnClickListener(null);
    fabButtonView = null;
    watchBtnView.setOnClickListener(null);
    watchBtnView = null;
  }
}
