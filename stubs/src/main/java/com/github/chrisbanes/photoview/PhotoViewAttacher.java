/*
 * Stand-in for com.github.chrisbanes.photoview.PhotoViewAttacher (PhotoView 2.x, which no registry
 * here serves), with the members the app calls. It hands on to uk.co.senab.photoview.PhotoViewAttacher
 * of the served PhotoView 1.2.4, which does the pinch zoom and pan; a single tap on the view reaches
 * the click listener.
 */
package com.github.chrisbanes.photoview;

import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher {

    private final uk.co.senab.photoview.PhotoViewAttacher attacher;

    public PhotoViewAttacher(ImageView imageView) {
        attacher = new uk.co.senab.photoview.PhotoViewAttacher(imageView);
    }

    public void setOnClickListener(final View.OnClickListener listener) {
        attacher.setOnViewTapListener(new uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                listener.onClick(view);
            }
        });
    }

    /**
     * Call after the drawable changes, so the zoom fits the new image.
     */
    public void update() {
        attacher.update();
    }
}
