/*
 * Binds the authenticator activity's login and register views to its fields and connects five
 * buttons to its handler methods. The constructor looks up each view by id under the source view
 * and fails at once if a view is missing or has the wrong type. Clicks pass through debouncing
 * listeners that call the matching method on the activity. The button views are also kept in this
 * object's own fields so that unbind can detach their listeners. Unbind may run only once per
 * binding, because a second call throws.
 */
package com.drasavik.drasavik.account;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.drasavik.drasavik.R;

public class AccountAuthenticatorActivity_ViewBinding implements Unbinder {
  private AccountAuthenticatorActivity target;

  /**
   * Each button view is held here as well as in the activity, so unbind can still remove its
   * listener after the activity fields are nulled.
   */
  private View loginBtnView;

  private View registerBtnView;

  private View forgotBtnView;

  private View doRegisterBtnView;

  private View backLoginBtnView;

  @UiThread
  public AccountAuthenticatorActivity_ViewBinding(AccountAuthenticatorActivity target) {
    // The lookups search under the window's decor view, so the layout must already be set on the
    // activity when this constructor runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AccountAuthenticatorActivity_ViewBinding(final AccountAuthenticatorActivity target,
      View source) {
    this.target = target;

    View view;
    target.warningText = Utils.findRequiredViewAsType(source, R.id.aa_warning, "field 'warningText'", TextView.class);
    target.emailText = Utils.findRequiredViewAsType(source, R.id.acaEmailText, "field 'emailText'", TextView.class);
    target.passText = Utils.findRequiredViewAsType(source, R.id.acaPasswordText, "field 'passText'", TextView.class);
    target.loginContainer = Utils.findRequiredView(source, R.id.login_container, "field 'loginContainer'");
    // One lookup serves both the field and the click handler, and the description names both so
    // that a failure message points at each of them.
    view = Utils.findRequiredView(source, R.id.acaLoginBtn, "field 'loginButton' and method 'submit'");
    // castView checks that the found view is a Button; otherwise it throws with the field name
    // instead of failing later with a ClassCastException.
    target.loginButton = Utils.castView(view, R.id.acaLoginBtn, "field 'loginButton'", Button.class);
    loginBtnView = view;
    // The debouncing listener drops rapid repeat taps, so a double tap does not call submit twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.submit();
      }
    });
    view = Utils.findRequiredView(source, R.id.acaRegisterBtn, "field 'registerBtn' and method 'showRegister'");
    target.registerBtn = Utils.castView(view, R.id.acaRegisterBtn, "field 'registerBtn'", Button.class);
    registerBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showRegister();
      }
    });
    view = Utils.findRequiredView(source, R.id.acaRegisterForgotBtn, "field 'forgotBtn' and method 'onForgot'");
    target.forgotBtn = Utils.castView(view, R.id.acaRegisterForgotBtn, "field 'forgotBtn'", Button.class);
    forgotBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onForgot();
      }
    });
    target.rEmailText = Utils.findRequiredViewAsType(source, R.id.acaRegisterEmail, "field 'rEmailText'", TextView.class);
    target.rFirstNameText = Utils.findRequiredViewAsType(source, R.id.acaRegisterFirstName, "field 'rFirstNameText'", TextView.class);
    target.rLastNameText = Utils.findRequiredViewAsType(source, R.id.acaRegisterLastName, "field 'rLastNameText'", TextView.class);
    target.rPassText = Utils.findRequiredViewAsType(source, R.id.acaRegisterPass, "field 'rPassText'", TextView.class);
    target.rPass2Text = Utils.findRequiredViewAsType(source, R.id.acaRegisterPass2, "field 'rPass2Text'", TextView.class);
    view = Utils.findRequiredView(source, R.id.acaDoRegisterBtn, "field 'rDoRegisterBtn' and method 'onRegister'");
    target.rDoRegisterBtn = Utils.castView(view, R.id.acaDoRegisterBtn, "field 'rDoRegisterBtn'", Button.class);
    doRegisterBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRegister();
      }
    });
    view = Utils.findRequiredView(source, R.id.acaBackLoginBtn, "field 'rBackBtn' and method 'backToLogin'");
    target.rBackBtn = Utils.castView(view, R.id.acaBackLoginBtn, "field 'rBackBtn'", Button.class);
    backLoginBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.backToLogin();
      }
    });
    // The two container views are bound as plain Views with no type check, because only View
    // methods are needed for them.
    target.registerContainer = Utils.findRequiredView(source, R.id.register_container, "field 'registerContainer'");
    target.errorText = Utils.findRequiredViewAsType(source, R.id.errorText, "field 'errorText'", TextView.class);
    target.rErrorText = Utils.findRequiredViewAsType(source, R.id.rErrorText, "field 'rErrorText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AccountAuthenticatorActivity target = this.target;
    // A cleared target means unbind already ran, so a second call throws here instead of hitting
    // null button views below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before any other work, so any later call fails the check above.
    this.target = null;

    target.warningText = null;
    target.emailText = null;
    target.passText = null;
    target.loginContainer = null;
    target.loginButton = null;
    target.registerBtn = null;
    target.forgotBtn = null;
    target.rEmailText = null;
    target.rFirstNameText = null;
    target.rLastNameText = null;
    target.rPassText = null;
    target.rPass2Text = null;
    target.rDoRegisterBtn = null;
    target.rBackBtn = null;
    target.registerContainer = null;
    target.errorText = null;
    target.rErrorText = null;

    // Each anonymous listener captures the activity, so removing it stops the button views from
    // keeping the activity reachable after unbind.
    loginBtnView.setOnClickListener(null);
    loginBtnView = null;
    registerBtnView.setOnClickListener(null);
    registerBtnView = null;
    forgotBtnView.setOnClickListener(null);
    forgotBtnView = null;
    doRegisterBtnView.setOnClickListener(null);
    doRegisterBtnView = null;
    backLoginBtnView.setOnClickListener(null);
    backLoginBtnView = null;
  }
}
