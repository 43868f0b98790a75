/*
 * Binds the account screen's fields to views in the account layout and sends confirm button clicks
 * to confirmBtnClickHandler. unbind nulls those fields and removes the click listener. unbind may
 * run only once, because a second call throws.
 */
package com.drasavik.drasavik.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.drasavik.drasavik.R;

public class AccountActivity_ViewBinding implements Unbinder {
  private AccountActivity target;

  /**
   * The confirm button view is kept here so unbind can still remove its listener after the
   * activity field is nulled.
   */
  private View confirmBtnView;

  @UiThread
  public AccountActivity_ViewBinding(AccountActivity target) {
    // Looks up views under the decor view, so the activity's layout must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AccountActivity_ViewBinding(final AccountActivity target, View source) {
    this.target = target;

    View view;
    target.firstNameText = Utils.findRequiredViewAsType(source, R.id.accFirstName, "field 'firstNameText'", EditText.class);
    target.lastNameText = Utils.findRequiredViewAsType(source, R.id.accLastName, "field 'lastNameText'", EditText.class);
    target.emailText = Utils.findRequiredViewAsType(source, R.id.accEmail, "field 'emailText'", EditText.class);
    target.passText = Utils.findRequiredViewAsType(source, R.id.accPass, "field 'passText'", EditText.class);
    target.pass2Text = Utils.findRequiredViewAsType(source, R.id.accPass2, "field 'pass2Text'", EditText.class);
    // One lookup feeds both the Button field and the click handler; castView then checks the type.
    view = Utils.findRequiredView(source, R.id.accConfirmBtn, "field 'confirmBtn' and method 'confirmBtnClickHandler'");
    target.confirmBtn = Utils.castView(view, R.id.accConfirmBtn, "field 'confirmBtn'", Button.class);
    confirmBtnView = view;
    // The debouncing listener drops rapid repeat taps, so the handler does not run twice for a
    // double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.confirmBtnClickHandler();
      }
    });
    target.errorText = Utils.findRequiredViewAsType(source, R.id.accErrorText, "field 'errorText'", TextView.class);
    target.loader = Utils.findRequiredViewAsType(source, R.id.accLoader, "field 'loader'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AccountActivity target = this.target;
    // A null target means unbind already ran, so this throws instead of touching the cleared
    // button view.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.firstNameText = null;
    target.lastNameText = null;
    target.emailText = null;
    target.passText = null;
    target.pass2Text = null;
    target.confirmBtn = null;
    target.errorText = null;
    target.loader = null;

    // The listener captures the activity, so removing it stops the button from keeping the
    // activity reachable.
    confirmBtnView.setOnClickListener(null);
    confirmBtnView = null;
  }
}
