/*
 * A ListView that ignores all touch input, so it shows its rows but never scrolls, selects or
 * clicks.
 */
package com.drasavik.drasavik.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

@SuppressWarnings("UnusedDeclaration")
public class DisabledScrollingView  extends ListView {

    public DisabledScrollingView(Context context) {
        super(context);
    }

    public DisabledScrollingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DisabledScrollingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public DisabledScrollingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        setPressed(false);
        invalidate();
        return true;
    }
}
