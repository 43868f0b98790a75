/*
 * Finds the photo screen's required views inside a source view and writes the pager and button
 * container straight into the activity's fields. It also attaches click listeners to the share and
 * download buttons that call the activity's share and download methods. The button views are held
 * here only so unbind can detach their listeners. unbind nulls target first, so a second call
 * throws.
 */
package com.drasavik.drasavik.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.drasavik.drasavik.R;

/**
 * Binds PhotoActivity's pager and button bar, and wires the share and download buttons. unbind
 * undoes both.
 */
public class PhotoActivity_ViewBinding implements Unbinder {
  private PhotoActivity target;

  private View shareView;

  private View downloadView;

  @UiThread
  public PhotoActivity_ViewBinding(PhotoActivity target) {
    // The decor view is searched, so the activity's content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PhotoActivity_ViewBinding(final PhotoActivity target, View source) {
    this.target = target;

    View view;
    // A missing id or a wrong view type fails here; the quoted text names the member in that
    // error.
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.photoActivityPager, "field 'viewPager'", ViewPager.class);
    target.btnContainer = Utils.findRequiredViewAsType(source, R.id.apBtnContainer, "field 'btnContainer'", LinearLayout.class);
    // The two buttons get only a handler and no field.
    view = Utils.findRequiredView(source, R.id.btnShare, "method 'share'");
    shareView = view;
    // The debouncing listener ignores a second tap that comes before the first one's handling
    // finishes, so share is not run twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.share();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnDownload, "method 'download'");
    downloadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.download();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PhotoActivity target = this.target;
    // unbind is one-shot; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPager = null;
    target.btnContainer = null;

    // shareView and downloadView are always set by the constructor, so they are non-null here.
    shareView.setOnClickListener(null);
    shareView = null;
    downloadView.setOnClickListener(null);
    downloadView = null;
  }
}
