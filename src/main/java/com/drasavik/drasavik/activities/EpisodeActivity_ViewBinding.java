/*
 * Connects EpisodeActivity's bound fields and click handlers to the views of its layout. The
 * constructor looks up each view by id, failing if a required view is absent or has the wrong
 * type. It stores the views in the activity's public fields and attaches debounced listeners that
 * call onUnwatch, onWatch and onClose. unbind clears those fields and listeners; it is reached
 * through the Unbinder that ButterKnife.bind returns to DrasaVikActivity, which calls it in
 * onDestroy.
 */
package com.drasavik.drasavik.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.drasavik.drasavik.R;

public class EpisodeActivity_ViewBinding implements Unbinder {
  private EpisodeActivity target;

  /**
   * These views are kept only so that unbind can detach their listeners. The close button has no
   * field in the activity, so this is its only reference.
   */
  private View unwatchButtonView;

  private View watchBtnView;

  private View closeBtnView;

  @UiThread
  public EpisodeActivity_ViewBinding(EpisodeActivity target) {
    // Uses the window's decor view as the root, so the ids resolve anywhere in the activity's view
    // hierarchy.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EpisodeActivity_ViewBinding(final EpisodeActivity target, View source) {
    this.target = target;

    View view;
    target.headerImgView = Utils.findRequiredViewAsType(source, R.id.episodeHeaderImgView, "field 'headerImgView'", ImageView.class);
    target.episodeSerieTitle = Utils.findRequiredViewAsType(source, R.id.episodeSerieTitleView, "field 'episodeSerieTitle'", TextView.class);
    target.episodeTitle = Utils.findRequiredViewAsType(source, R.id.episodeTitleView, "field 'episodeTitle'", TextView.class);
    // One lookup serves both the field and the click method. The description string is what the
    // error names if the view is missing.
    view = Utils.findRequiredView(source, R.id.episode_unwatch_btn, "field 'unwatchButton' and method 'onUnwatch'");
    target.unwatchButton = Utils.castView(view, R.id.episode_unwatch_btn, "field 'unwatchButton'", Button.class);
    unwatchButtonView = view;
    // A debouncing listener suppresses rapid repeat clicks, so a double tap does not run onUnwatch
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUnwatch();
      }
    });
    target.announceInfo = Utils.findRequiredViewAsType(source, R.id.episode_announce_info, "field 'announceInfo'", TextView.class);
    view = Utils.findRequiredView(source, R.id.episode_watch_btn, "field 'watchBtn' and method 'onWatch'");
    target.watchBtn = Utils.castView(view, R.id.episode_watch_btn, "field 'watchBtn'", ImageButton.class);
    watchBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onWatch();
      }
    });
    target.infoTitle = Utils.findRequiredViewAsType(source, R.id.episode_info_title, "field 'infoTitle'", TextView.class);
    target.infoOnair = Utils.findRequiredViewAsType(source, R.id.episode_info_onair, "field 'infoOnair'", TextView.class);
    target.sypnosis = Utils.findRequiredViewAsType(source, R.id.episode_sypnosis, "field 'sypnosis'", TextView.class);
    target.headContainer = Utils.findRequiredView(source, R.id.episode_head, "field 'headContainer'");
    target.contentContainer = Utils.findRequiredView(source, R.id.episode_content, "field 'contentContainer'");
    // The close button is bound only for its click handler.
    view = Utils.findRequiredView(source, R.id.episodeCloseBtn, "method 'onClose'");
    closeBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClose();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    EpisodeActivity target = this.target;
    // Because target is set to null on the first call, a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.headerImgView = null;
    target.episodeSerieTitle = null;
    target.episodeTitle = null;
    target.unwatchButton = null;
    target.announceInfo = null;
    target.watchBtn = null;
    target.infoTitle = null;
    target.infoOnair = null;
    target.sypnosis = null;
    target.headContainer = null;
    target.contentContainer = null;

    // Detaching the listeners stops later clicks from calling into the released activity.
    unwatchButtonView.setOnClickListener(null);
    unwatchButtonView = null;
    watchBtnView.setOnClickListener(null);
    watchBtnView = null;
    closeBtnView.setOnClickListener(null);
    closeBtnView = null;
  }
}
