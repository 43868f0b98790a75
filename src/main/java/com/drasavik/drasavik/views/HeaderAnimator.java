/*
 * Cycles through a list of items, showing each one's header image in turn and cross-fading between
 * two ImageViews. The listener turns an item into an image URL. next() advances a cursor over
 * indexes, swaps the two views and starts an ImageLoader load. The load callbacks then run the
 * fade and post the following next() on a Handler, 10 s after a success or 1.5 s after a failure.
 * running stops a second loop from being started, and stop() breaks the chain.
 */
package com.drasavik.drasavik.views;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.drasavik.drasavik.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class HeaderAnimator<T> {

    public interface  HeaderAnimatorListener<T> {
        //Return url
        String getHeaderImageUrl(T item);
    }

    /**
     * Set by start(); next() clears it only when there are no indexes left.
     */
    private boolean running = false;
    private List<T> items;

    private int currentIdx = 0;
    /**
     * Created on the constructing thread, so the posted steps run on that thread's Looper.
     */
    private Handler currentHandler = new Handler();

    private ImageView currentImageView = null;
    private ImageView lastImageView = null;


    private Animation fadeOut;
    private Animation fadeIn;

    private HeaderAnimatorListener<T> listener;

    public HeaderAnimator(ImageView one, ImageView two, HeaderAnimatorListener<T> _listener)
    {
        listener = _listener;

        lastImageView = one;
        currentImageView = two;

        fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setFillBefore(true);
        fadeIn.setDuration(1000);
        fadeIn.setFillAfter(true);

        fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setFillBefore(true);
        fadeOut.setDuration(1000);
        fadeOut.setFillAfter(true);

        // -1 so that the first next() lands on position 0.
        currentIdx = -1;

    }
    /**
     * Positions into items still worth showing, e.g. three items give [0, 1, 2]; positions whose
     * image failed to load are removed.
     */
    private List<Integer> indexes;

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
        indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
    }
    public void reset() {
        // The next step then begins from the first remaining position.
        currentIdx = -1;
    }

    public void start() {
        if(!running) {
            running = true;
            next();
        }
    }
    /**
     * Drops the pending step, cancels the image still loading, whose callback would post the next
     * step, and lets start() run again.
     */
    public void stop() {
        if(currentHandler!=null) {
            currentHandler.removeCallbacks(runnable);
        }
        ImageLoader.getInstance().cancelDisplayTask(currentImageView);
        running = false;
    }
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            next();
        }
    };

    private void next() {
        if(indexes==null || indexes.size()==0) {
            running = false;
        } else {
            currentIdx++;
            if(currentIdx>=indexes.size()) {
                currentIdx=0;
            }
            // The view that just faded out becomes the target of the new image, while the other
            // keeps showing the old image until the fade.
            ImageView swap = currentImageView;
            currentImageView = lastImageView;
            lastImageView = swap;
            //Si on depasse
            int idx = indexes.get(currentIdx);
            // Drops positions that no longer exist in items, stepping the cursor back each time.
            // If none remain, currentIdx ends at -1, nothing loads and no further step is posted.
            while (idx>=items.size() && currentIdx>=0) {
                indexes.remove(currentIdx);
                currentIdx--;
            }
            if(currentIdx>=0) {
                String url = this.listener.getHeaderImageUrl(items.get(idx));
                ImageLoader.getInstance().displayImage(url, currentImageView, imageLoadingListener);
            }
        }
    }

    private void animateImages() {
        // FillBefore and FillAfter hold the start and end alpha, so the outgoing view stays
        // transparent once its fade ends.
        lastImageView.startAnimation(fadeOut);
        currentImageView.startAnimation(fadeIn);
    }

    private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {}

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            //Remove from index !
            if(currentIdx>=0 && indexes.size()>0) {
                indexes.remove(currentIdx);
            }
            currentImageView.setImageResource(R.drawable.grey_rect);
            animateImages();
            currentHandler.postDelayed(runnable, 1500);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            animateImages();
            currentHandler.postDelayed(runnable, 10000);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {}
    };
}
