/*
 * Generated ButterKnife binding that looks up each of the fragment's annotated views in the
 * inflated layout and writes it into the matching public field. It also wires the read-more and
 * download buttons to onReadMore and downloadClickHandler. ButterKnife.bind in onCreateView builds
 * it, and the Unbinder it returns is this object; unbind, called from onDestroyView, nulls the
 * fields and removes the listeners so the views and fragment no longer point at each other.
 */
package com.drasavik.drasavik.activities.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.drasavik.drasavik.R;

public class SerieInfoFragment_ViewBinding implements Unbinder {
  private SerieInfoFragment target;

  private View readMoreView;

  private View downloadView;

  @UiThread
  public SerieInfoFragment_ViewBinding(final SerieInfoFragment target, View source) {
    this.target = target;

    View view;
    // Each lookup is required: a missing id or wrong type throws at once, with the quoted field
    // name in the message.
    target.headerSeason = Utils.findRequiredViewAsType(source, R.id.serieSeasonHeader, "field 'headerSeason'", TextView.class);
    target.headerGenre = Utils.findRequiredViewAsType(source, R.id.serieGenreHeader, "field 'headerGenre'", TextView.class);
    target.headerDiffusion = Utils.findRequiredViewAsType(source, R.id.serieDiffusionHeader, "field 'headerDiffusion'", TextView.class);
    target.ratingBar = Utils.findRequiredViewAsType(source, R.id.serieInfoRatingBar, "field 'ratingBar'", RatingBar.class);
    target.voteValue = Utils.findRequiredViewAsType(source, R.id.serieVoteValue, "field 'voteValue'", TextView.class);
    target.nbVotes = Utils.findRequiredViewAsType(source, R.id.serieNbVotes, "field 'nbVotes'", TextView.class);
    target.sypnosis = Utils.findRequiredViewAsType(source, R.id.sypnosisText, "field 'sypnosis'", TextView.class);
    target.sypnosis2 = Utils.findRequiredViewAsType(source, R.id.sypnosisText2, "field 'sypnosis2'", TextView.class);
    view = Utils.findRequiredView(source, R.id.serieInfoReadMore, "field 'readMoreBtn' and method 'onReadMore'");
    target.readMoreBtn = Utils.castView(view, R.id.serieInfoReadMore, "field 'readMoreBtn'", Button.class);
    readMoreView = view;
    // The debouncing listener drops repeat clicks made before the next main-loop pass, so a double
    // tap does not start two animations.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onReadMore();
      }
    });
    target.actorList = Utils.findRequiredViewAsType(source, R.id.actorInfoList, "field 'actorList'", RecyclerView.class);
    target.actorLbl = Utils.findRequiredViewAsType(source, R.id.serieInfoActorLbl, "field 'actorLbl'", TextView.class);
    target.loadingText = Utils.findRequiredViewAsType(source, R.id.fsiLoadingText, "field 'loadingText'", TextView.class);
    target.errorText = Utils.findRequiredViewAsType(source, R.id.fsiErrorText, "field 'errorText'", TextView.class);
    target.loader = Utils.findRequiredViewAsType(source, R.id.fsiLoader, "field 'loader'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.fsiDownloadBtn, "field 'downloadBtn' and method 'downloadClickHandler'");
    target.downloadBtn = Utils.castView(view, R.id.fsiDownloadBtn, "field 'downloadBtn'", Button.class);
    downloadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.downloadClickHandler();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SerieInfoFragment target = this.target;
    // A second unbind throws because target was cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields is what the fragment's null checks in its animation callbacks rely on.
    target.headerSeason = null;
    target.headerGenre = null;
    target.headerDiffusion = null;
    target.ratingBar = null;
    target.voteValue = null;
    target.nbVotes = null;
    target.sypnosis = null;
    target.sypnosis2 = null;
    target.readMoreBtn = null;
    target.actorList = null;
    target.actorLbl = null;
    target.loadingText = null;
    target.errorText = null;
    target.loader = null;
    target.downloadBtn = null;

    // Removing the listeners releases the anonymous classes that hold the fragment.
    readMoreView.setOnClickListener(null);
    readMoreView = null;
    downloadView.setOnClickListener(null);
    downloadView = null;
  }
}
