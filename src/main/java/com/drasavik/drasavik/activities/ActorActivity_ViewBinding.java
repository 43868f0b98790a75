/*
 * Binds the actor screen's header, image, name, detail, result list, loader and no-result views to
 * the activity's fields. unbind nulls those fields. There are no click handlers, so there are no
 * listeners to remove. A second unbind throws.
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

public class ActorActivity_ViewBinding implements Unbinder {
  private ActorActivity target;

  @UiThread
  public ActorActivity_ViewBinding(ActorActivity target) {
    // Looks up views under the decor view, so the activity's layout must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ActorActivity_ViewBinding(ActorActivity target, View source) {
    this.target = target;

    target.actorImage = Utils.findRequiredViewAsType(source, R.id.actorImgView, "field 'actorImage'", ImageView.class);
    target.actorName = Utils.findRequiredViewAsType(source, R.id.actor_name, "field 'actorName'", TextView.class);
    target.actorDetail = Utils.findRequiredViewAsType(source, R.id.actor_detail, "field 'actorDetail'", TextView.class);
    target.resultList = Utils.findRequiredViewAsType(source, R.id.actorSearchSerieList, "field 'resultList'", RecyclerView.class);
    target.loader = Utils.findRequiredViewAsType(source, R.id.actorSearchLoading, "field 'loader'", ImageView.class);
    target.noResult = Utils.findRequiredViewAsType(source, R.id.actorSearchNoResult, "field 'noResult'", TextView.class);
    // The header is bound as a plain View without a type check, because the activity only sets its
    // background color.
    target.actorHeader = Utils.findRequiredView(source, R.id.actorHeader, "field 'actorHeader'");
  }

  @Override
  @CallSuper
  public void unbind() {
    ActorActivity target = this.target;
    // A null target means unbind already ran, so a repeated call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.actorImage = null;
    target.actorName = null;
    target.actorDetail = null;
    target.resultList = null;
    target.loader = null;
    target.noResult = null;
    target.actorHeader = null;
  }
}
