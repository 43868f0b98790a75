package com.drasavik.drasavik.activities.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drasavik.drasavik.R;

/**
 * Binds the two lists of SerieEpisodeFragment and wires the episode list's item click and long
 * click. It is created by ButterKnife.bind in onCreateView and released through unbind in
 * onDestroyView.
 */
public class SerieEpisodeFragment_ViewBinding implements Unbinder {
  private SerieEpisodeFragment target;

  /**
   * The episode list is kept so unbind can detach its item listeners.
   */
  private View episodeListView;

  @UiThread
  public SerieEpisodeFragment_ViewBinding(final SerieEpisodeFragment target, View source) {
    this.target = target;

    View view;
    // One lookup serves the field and both item handlers.
    view = Utils.findRequiredView(source, R.id.serieEpisodesList, "field 'episodeList', method 'onEpisodeClick', and method 'onUnwatchClick'");
    target.episodeList = Utils.castView(view, R.id.serieEpisodesList, "field 'episodeList'", ListView.class);
    episodeListView = view;
    // Only the position is passed on; it indexes the fragment's episode list.
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        target.onEpisodeClick(p2);
      }
    });
    ((AdapterView<?>) view).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> p0, View p1, int p2, long p3) {
        return target.onUnwatchClick(p2);
      }
    });
    target.seasonList = Utils.findRequiredViewAsType(source, R.id.serieEpisodesSeasons, "field 'seasonList'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SerieEpisodeFragment target = this.target;
    // A second unbind throws, so unbind must run exactly once for each bind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.episodeList = null;
    target.seasonList = null;

    // Clearing the listeners stops the list from reaching the fragment after its views are
    // released.
    ((AdapterView<?>) episodeListView).setOnItemClickListener(null);
    ((AdapterView<?>) episodeListView).setOnItemLongClickListener(null);
    episodeListView = null;
  }
}
