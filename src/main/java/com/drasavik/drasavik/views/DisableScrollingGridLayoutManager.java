package com.drasavik.drasavik.views;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * Vertical grid that never scrolls by itself, for a grid shown in full inside a scrolling page.
 */
public class DisableScrollingGridLayoutManager extends GridLayoutManager {

    public DisableScrollingGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
