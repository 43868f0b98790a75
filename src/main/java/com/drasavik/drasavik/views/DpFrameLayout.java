/*
 * A FrameLayout whose horizontal position can be read and set as a fraction of its own width, e.g.
 * 0.5 on a 400 px wide view means x = 200.
 */
package com.drasavik.drasavik.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DpFrameLayout extends FrameLayout {

    public DpFrameLayout(Context context) {
        super(context);
    }

    public DpFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DpFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public float getXFraction() {
        // Zero width returns 0 instead of dividing.
        return (getWidth()==0) ? 0 : getX() / getWidth();
    }

    public void setXFraction(float xFraction) {
        final int width = getWidth();
        setX((width > 0) ? (xFraction * width) : -9999);
    }
}
