/*
 * Connects NotificationTimeActivity to its layout. The constructor looks up the day picker,
 * toolbar and hour button by id, writes them into the activity's fields, and wires the hour and
 * save buttons to hourBtnClick and onSaveClick. unbind undoes this by nulling the fields and the
 * click listeners, and it may run only once.
 */
package com.drasavik.drasavik.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.drasavik.drasavik.R;
import com.drasavik.drasavik.views.NegativeNumberPicker;

public class NotificationTimeActivity_ViewBinding implements Unbinder {
  private NotificationTimeActivity target;

  private View hourBtnView;

  private View saveNotificationBtnView;

  @UiThread
  public NotificationTimeActivity_ViewBinding(NotificationTimeActivity target) {
    // Uses the window's decor view as the root, so the ids are searched across the whole activity
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public NotificationTimeActivity_ViewBinding(final NotificationTimeActivity target, View source) {
    this.target = target;

    View view;
    // These required lookups throw if no view has the id or if the view has another type.
    target.dayPicker = Utils.findRequiredViewAsType(source, R.id.dayPicker, "field 'dayPicker'", NegativeNumberPicker.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.notificationToolbar, "field 'toolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.notifHourBtn, "field 'hourBtn' and method 'hourBtnClick'");
    target.hourBtn = Utils.castView(view, R.id.notifHourBtn, "field 'hourBtn'", Button.class);
    hourBtnView = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so a quick double tap does not run the
    // handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.hourBtnClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.saveNotificationBtn, "method 'onSaveClick'");
    saveNotificationBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSaveClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    NotificationTimeActivity target = this.target;
    // A second unbind finds target null and throws instead of touching views that were already
    // released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dayPicker = null;
    target.toolbar = null;
    target.hourBtn = null;

    hourBtnView.setOnClickListener(null);
    hourBtnView = null;
    saveNotificationBtnView.setOnClickListener(null);
    saveNotificationBtnView = null;
  }
}
