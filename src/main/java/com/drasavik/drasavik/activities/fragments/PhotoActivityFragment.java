/*
 * Shows one banner image full-screen with pinch zoom. newInstance stores the Banner in the
 * arguments; onCreateView binds the views, wraps the image in a PhotoViewAttacher and asks
 * ImageLoader to load the banner path into it. The loader animation runs while the image loads and
 * is stopped and hidden whatever the outcome. A tap on the image is passed to the host only when
 * the host implements PhotoActivityFragmentListener.
 */
package com.drasavik.drasavik.activities.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.drasavik.drasavik.R;
import com.drasavik.drasavik.model.db.Banner;
import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class PhotoActivityFragment extends DrasaVikFragment {
    private static final String TAG = PhotoActivityFragment.class.getName();
    private Unbinder unbinder;
    private PhotoViewAttacher mAttacher;
    /**
     * Set only in onAttach when the host implements the interface; it stays null otherwise, and
     * taps are then ignored.
     */
    private PhotoActivityFragmentListener photoActivityFragmentListener = null;
    @BindView(R.id.pfsImage) public ImageView photoView;
    @BindView(R.id.pfsLoader) public ImageView loader;

   public interface PhotoActivityFragmentListener {
        void onClick();
    }

    public PhotoActivityFragment() {
        super("Photo~Page");
    }

    /**
     * The banner goes into the arguments bundle under the key "banner", which onCreateView reads
     * back.
     */
    public static PhotoActivityFragment newInstance(Banner banner) {
        PhotoActivityFragment res = new PhotoActivityFragment();
        Bundle args = new Bundle();
        args.putSerializable("banner", banner);
        res.setArguments(args);

        return res;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_photo_slide, container, false);
        unbinder = ButterKnife.bind(this, v);
        // The attacher must be created after binding, because photoView is null until
        // ButterKnife.bind fills it.
        mAttacher = new PhotoViewAttacher(photoView);
        mAttacher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ( photoActivityFragmentListener != null ) {
                    photoActivityFragmentListener.onClick();
                }
            }
        });

        Banner banner = (Banner)getArguments().getSerializable("banner");
        if ( banner != null ) {
            try {
                ImageLoader.getInstance().displayImage(banner.getBannerPath(), photoView, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // The loader's drawable is cast to AnimationDrawable, so pfsLoader in the
                        // layout must hold an animation-list drawable.
                        AnimationDrawable ad = (AnimationDrawable) loader.getDrawable();
                        ad.start();
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        stopLoader();

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        stopLoader();
                        // update re-reads the new drawable, so zoom and scale bounds match the
                        // loaded bitmap rather than whatever was shown before.
                        mAttacher.update();
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        stopLoader();
                    }
                });
            } catch ( Exception e) {
                error(TAG, "can't get current banner", e);
            }
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        // Unbinding sets photoView and loader back to null; a load callback arriving later then
        // finds loader null, which stopLoader checks for.
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if ( context instanceof PhotoActivityFragmentListener ) {
            photoActivityFragmentListener = (PhotoActivityFragmentListener)context;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void stopLoader() {
        // loader is null once the view is unbound, so a load that finishes after onDestroyView
        // does nothing here.
        if (loader != null) {
            AnimationDrawable ad = (AnimationDrawable) loader.getDrawable();
            ad.stop();
            loader.setVisibility(View.GONE);
        }
    }
}
