/*
 * Fills the dialog's three picker fields from the inflated view and clears them again on unbind;
 * the ButterKnife.bind call in the dialog is what creates this binding.
 */
package com.drasavik.drasavik.popin;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drasavik.drasavik.R;
import com.drasavik.drasavik.views.NegativeNumberPicker;

public class ScheduleNotificationDialog_ViewBinding implements Unbinder {
  private ScheduleNotificationDialog target;

  @UiThread
  public ScheduleNotificationDialog_ViewBinding(ScheduleNotificationDialog target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if an id is absent or holds another view type, so the layout
    // must contain all three pickers.
    target.dayPicker = Utils.findRequiredViewAsType(source, R.id.dayPicker, "field 'dayPicker'", NegativeNumberPicker.class);
    target.hourPicker = Utils.findRequiredViewAsType(source, R.id.hourPicker, "field 'hourPicker'", NegativeNumberPicker.class);
    target.minutePicker = Utils.findRequiredViewAsType(source, R.id.minutePicker, "field 'minutePicker'", NegativeNumberPicker.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ScheduleNotificationDialog target = this.target;
    // A second unbind fails here because the first one already set the target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dayPicker = null;
    target.hourPicker = null;
    target.minutePicker = null;
  }
}
