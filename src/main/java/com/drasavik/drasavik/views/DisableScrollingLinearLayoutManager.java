package com.drasavik.drasavik.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Linear list that never scrolls by itself, for a list shown in full inside a scrolling page.
 */
public class DisableScrollingLinearLayoutManager extends LinearLayoutManager {

    public DisableScrollingLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
