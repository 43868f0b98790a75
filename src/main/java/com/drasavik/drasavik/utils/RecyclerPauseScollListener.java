package com.drasavik.drasavik.utils;

import android.support.v7.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * RecyclerView counterpart of the image loader's PauseOnScrollListener: image loading is paused
 * while the list is dragged (pauseOnScroll) or flung (pauseOnFling), and resumed once it is idle.
 */
public class RecyclerPauseScollListener extends RecyclerView.OnScrollListener {

    private final ImageLoader imageLoader;

    private final boolean pauseOnScroll;
    private final boolean pauseOnFling;

    public RecyclerPauseScollListener(ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling) {
        this.imageLoader = imageLoader;
        this.pauseOnScroll = pauseOnScroll;
        this.pauseOnFling = pauseOnFling;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE:
                imageLoader.resume();
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
                if (pauseOnScroll) {
                    imageLoader.pause();
                }
                break;
            case RecyclerView.SCROLL_STATE_SETTLING:
                if (pauseOnFling) {
                    imageLoader.pause();
                }
                break;
        }
    }
}
