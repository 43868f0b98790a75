/*
 * Binds SerieActivity's views and click handlers for Butter Knife. The constructor looks up each
 * view in the given root, stores it in the matching public field of the activity, and for
 * clickable views installs a listener that calls the activity's handler; the views are also kept
 * here. unbind reverses this by clearing the activity's fields and detaching every listener, and
 * may run only once.
 */
package com.drasavik.drasavik.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.drasavik.drasavik.R;

public class SerieActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a second unbind is detected.
   */
  private SerieActivity target;

  /**
   * The clickable views are kept so unbind can remove their listeners.
   */
  private View infoBtnView;

  private View episodesBtnView;

  private View photosBtnView;

  private View followSerieBtnView;

  private View menuBtnView;

  private View videoBtnView;

  private View closeBtnView;

  @UiThread
  public SerieActivity_ViewBinding(SerieActivity target) {
    // Uses the window's decor view as the search root, so the activity's layout must be set before
    // binding.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SerieActivity_ViewBinding(final SerieActivity target, View source) {
    this.target = target;

    View view;
    // Throws when the id is missing or the view has another type; the quoted text names the field
    // in that message.
    target.serieTitleView = Utils.findRequiredViewAsType(source, R.id.serieTitleView, "field 'serieTitleView'", TextView.class);
    target.serieNbToWath = Utils.findRequiredViewAsType(source, R.id.serieNbToWath, "field 'serieNbToWath'", TextView.class);
    target.serieCountInfo = Utils.findRequiredViewAsType(source, R.id.serieCountInfo, "field 'serieCountInfo'", TextView.class);
    view = Utils.findRequiredView(source, R.id.serieInfoBtn, "field 'infoBtn' and method 'tabBarClick'");
    target.infoBtn = Utils.castView(view, R.id.serieInfoBtn, "field 'infoBtn'", ToggleButton.class);
    infoBtnView = view;
    // Butter Knife's debouncing listener drops a click that arrives while another click is still
    // being handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The clicked view is cast to ToggleButton so tabBarClick can compare it by identity with
        // the three tab buttons.
        target.tabBarClick(Utils.<ToggleButton>castParam(p0, "doClick", 0, "tabBarClick", 0));
      }
    });
    view = Utils.findRequiredView(source, R.id.serieEpisodesBtn, "field 'episodesBtn' and method 'tabBarClick'");
    target.episodesBtn = Utils.castView(view, R.id.serieEpisodesBtn, "field 'episodesBtn'", ToggleButton.class);
    episodesBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.tabBarClick(Utils.<ToggleButton>castParam(p0, "doClick", 0, "tabBarClick", 0));
      }
    });
    view = Utils.findRequiredView(source, R.id.seriePhotosBtn, "field 'photosBtn' and method 'tabBarClick'");
    target.photosBtn = Utils.castView(view, R.id.seriePhotosBtn, "field 'photosBtn'", ToggleButton.class);
    photosBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.tabBarClick(Utils.<ToggleButton>castParam(p0, "doClick", 0, "tabBarClick", 0));
      }
    });
    target.fanartView = Utils.findRequiredViewAsType(source, R.id.serieHeaderImgView, "field 'fanartView'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.serieAddButton, "field 'followSerieBtn' and method 'onFollow'");
    target.followSerieBtn = Utils.castView(view, R.id.serieAddButton, "field 'followSerieBtn'", ImageButton.class);
    followSerieBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFollow();
      }
    });
    view = Utils.findRequiredView(source, R.id.serieMenuBtn, "field 'menuBtn' and method 'onMenuBtnClick'");
    target.menuBtn = Utils.castView(view, R.id.serieMenuBtn, "field 'menuBtn'", ImageButton.class);
    menuBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMenuBtnClick();
      }
    });
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.serieProgressBar, "field 'progressBar'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.serieVideoBtn, "field 'videoBtn' and method 'onVideoClick'");
    target.videoBtn = Utils.castView(view, R.id.serieVideoBtn, "field 'videoBtn'", ImageButton.class);
    videoBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onVideoClick();
      }
    });
    target.topContainer = Utils.findRequiredView(source, R.id.topContainer, "field 'topContainer'");
    target.bottomContainer = Utils.findRequiredView(source, R.id.serieBottomContainer, "field 'bottomContainer'");
    // The close button is looked up only to attach its listener; the activity has no field for it.
    view = Utils.findRequiredView(source, R.id.serieCloseBtn, "method 'closeHandler'");
    closeBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeHandler();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SerieActivity target = this.target;
    // Fails fast on a second unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears the activity's references to its views.
    target.serieTitleView = null;
    target.serieNbToWath = null;
    target.serieCountInfo = null;
    target.infoBtn = null;
    target.episodesBtn = null;
    target.photosBtn = null;
    target.fanartView = null;
    target.followSerieBtn = null;
    target.menuBtn = null;
    target.progressBar = null;
    target.videoBtn = null;
    target.topContainer = null;
    target.bottomContainer = null;

    // Removes each listener, since those listeners hold the activity.
    infoBtnView.setOnClickListener(null);
    infoBtnView = null;
    episodesBtnView.setOnClickListener(null);
    episodesBtnView = null;
    photosBtnView.setOnClickListener(null);
    photosBtnView = null;
    followSerieBtnView.setOnClickListener(null);
    followSerieBtnView = null;
    menuBtnView.setOnClickListener(null);
    menuBtnView = null;
    videoBtnView.setOnClickListener(null);
    videoBtnView = null;
    closeBtnView.setOnClickListener(null);
    closeBtnView = null;
  }
}
