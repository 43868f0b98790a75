/*
 * Shows a serie's banner images in a full-screen pager, with a button bar that slides in and out
 * on each tap. onStart loads the serie from the serieId extra into the adapter, which puts a
 * default fanart banner first, then jumps to currentIdx. Share and download both use
 * downloadImage, which loads the current banner with ImageLoader, writes it as a JPEG file and
 * then calls a callback. Sharing sends that file through an ACTION_SEND chooser. Downloading first
 * needs storage permission and then registers the file in MediaStore.
 */
package com.drasavik.drasavik.activities;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v13.app.ActivityCompat;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.drasavik.drasavik.R;
import com.drasavik.drasavik.Tools;
import com.drasavik.drasavik.activities.fragments.PhotoActivityFragment;
import com.drasavik.drasavik.model.db.Banner;
import com.drasavik.drasavik.model.db.Serie;
import com.drasavik.drasavik.model.db.TmdbConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class PhotoActivity extends DrasaVikActivity implements PhotoActivityFragment.PhotoActivityFragmentListener {

    private static final String TAG = PhotoActivity.class.getName();

    @BindView(R.id.photoActivityPager)
    public ViewPager viewPager;

    @BindView(R.id.apBtnContainer)
    public LinearLayout btnContainer;

    private ScreenSlidePagerAdapter pagerAdapter;

    /**
     * Decides which way the next tap slides the bar; show and hide set it.
     */
    private boolean buttonsShown = false;

    public PhotoActivity() {
        super("Photo");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        internalCreate(R.layout.activity_photo, false);

        pagerAdapter = new ScreenSlidePagerAdapter(getFragmentManager());
        viewPager.setAdapter(pagerAdapter);
    }

    private void toggleButtons() {
        if (!buttonsShown) {
            show();
        } else {
            hide();
        }
    }

    /**
     * Slides the bar up. The margin starts at -70dp, below the screen, and the animator runs from
     * 0 to dp70 over 250 ms, so the margin rises to 0. With density 2, dp70 is 140 px and the
     * margin goes from -140 to 0.
     */
    private void show() {
        buttonsShown = true;
        final int dp70 = (int) (70 * getResources().getDisplayMetrics().density);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) btnContainer.getLayoutParams();
        lp.setMargins(0, 0, 0, -dp70);

        ValueAnimator animator = ValueAnimator.ofInt(dp70);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) btnContainer.getLayoutParams();
                lp.setMargins(0, 0, 0, -dp70 + ((Integer) valueAnimator.getAnimatedValue()).intValue());
                btnContainer.setLayoutParams(lp);
            }
        });
        animator.start();

    }

    /**
     * The reverse of show: the margin starts at 0 and follows minus the animated value, ending at
     * -dp70 with the bar pushed below the screen.
     */
    private void hide() {
        buttonsShown = false;
        final int dp70 = (int) (70 * getResources().getDisplayMetrics().density);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) btnContainer.getLayoutParams();
        lp.setMargins(0, 0, 0, 0);

        ValueAnimator animator = ValueAnimator.ofInt(dp70);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) btnContainer.getLayoutParams();
                lp.setMargins(0, 0, 0, -((Integer) valueAnimator.getAnimatedValue()).intValue());
                btnContainer.setLayoutParams(lp);
            }
        });
        animator.start();
    }

    @OnClick(R.id.btnShare)
    public void share() {
        DownloadCallback cb = new DownloadCallback() {
            @Override
            public void downloaded(File f, String title) {
                if (f != null) {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("image/jpeg");
                    // The chooser's receiver gets a file Uri that points at the JPEG just written.
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
                }
            }
        };
        downloadImage(cb, true);
    }

    @OnClick(R.id.btnDownload)
    public void download() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 0 is the one onRequestPermissionsResult checks; the save runs there
            // once permission is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        } else {
            downloadImage();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // A denial or an empty result ends here without saving.
            case 0:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // storage permission granted, save the image
                    downloadImage();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Save variant: writes to the shared Pictures/Drasavik directory, registers the file in
     * MediaStore and shows a toast.
     */
    private void downloadImage() {
        downloadImage(new DownloadCallback() {
            @Override
            public void downloaded(File file, String title) {
                addToContentResolver(title, file);
                Toast.makeText(PhotoActivity.this, getString(R.string.photo_saved), Toast.LENGTH_SHORT).show();
            }
        }, false);

    }

    /**
     * Keeps one MediaStore row per title. It queries for an image with the same TITLE and updates
     * that row when found, otherwise it inserts a new one. Saving the same banner twice therefore
     * refreshes the row, including DATE_ADDED, instead of adding a second entry.
     */
    private Uri addToContentResolver(String title, File f) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, "Epsiodetime serie image from Tmdb");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis());
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());

        String where = MediaStore.Images.ImageColumns.TITLE + " = ?";
        String[] selectionArgs = new String[]{title};

        final Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{ MediaStore.Images.ImageColumns._ID }, where, selectionArgs, null);

        Uri uri = null;

        if (cursor != null) {
            // If several rows share the title, only the first is updated.
            if (cursor.moveToFirst()) {
                final int idIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                final long id = cursor.getLong(idIndex);
                uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            }
            cursor.close();
        }
        if (uri == null) {
            uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            getContentResolver().update(uri, values, null, null);
        }
        return uri;
    }


    /**
     * Loads the current page's banner, re-encodes it as JPEG at quality 100 and writes it to disk.
     * The callback runs only when loading completes and the file is written, not on failure or
     * cancel.
     */
    private void downloadImage(final DownloadCallback callback, final boolean internal) {
        // Uses the page shown now. Position 0 of the adapter's list is the default fanart, not a
        // stored banner.
        final Banner banner = pagerAdapter.getBanner(viewPager.getCurrentItem());

        ImageLoader.getInstance().loadImage(banner.getBannerPath(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            // Failures and cancels are silent: no callback and no message.
            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                Serie serie = helper.getSerieDAO().get(banner.getSerieId().longValue());
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                File f = null;
                FileOutputStream fo = null;

                // E.g. display name Foo and banner id 0 give the title Foo-0, written as
                // Foo-0.jpg.
                String title = serie.getDisplayName() + "-" + banner.getBannerId();

                try {
                    // Re-encodes the decoded bitmap as JPEG at quality 100; the file is then
                    // written from this buffer in one call.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                    File directory;
                    // Sharing uses the app's own pictures directory. Saving uses the shared
                    // Pictures/Drasavik, which is why download() asks for
                    // WRITE_EXTERNAL_STORAGE.
                    if (internal) {
                        // write to the app-specific pictures directory
                        directory = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/drasavik");
                    } else {
                        // write to the shared external storage
                        directory = new File(Environment.getExternalStorageDirectory(), "Pictures/Drasavik");
                    }

                    // Creates any missing directories. A file with the same title is overwritten,
                    // because FileOutputStream truncates it.
                    directory.mkdirs();
                    f = new File(directory, title + ".jpg");

                    fo = new FileOutputStream(f);
                    fo.write(bytes.toByteArray());
                } catch (IOException e) {
                    Log.e(TAG, "Can't save image", e);
                    // Nothing was written: the callback is not called.
                    return;
                } finally {
                    // A close error is ignored, so the callback still runs after a completed
                    // write.
                    if (fo != null) {
                        try {
                            fo.close();
                        } catch (IOException ioe) {}
                    }
                }
                // Reached only once the file is written.
                callback.downloaded(f, title);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The extras are read on each start, so returning to this screen reloads the banners and
        // moves back to currentIdx.
        long serieId = getIntent().getLongExtra("serieId", 0L);
        int currentIdx = getIntent().getIntExtra("currentIdx", 0);

        try {
            Serie serie = helper.getSerieDAO().get(serieId);

            // setSerie must run before setCurrentItem so the pager has pages to move to.
            pagerAdapter.setSerie(serie);
            viewPager.setCurrentItem(currentIdx);
        } catch (Exception e) {
            // Any failure, such as an unknown serie id, is passed to error instead of stopping
            // onStart.
            error(TAG,"start failed retrieve serieId",e);
        }
    }

    @Override
    public void onClick() {
        toggleButtons();
    }

    private interface DownloadCallback {
        public void downloaded(File f, String title);
    }

    /**
     * Pager adapter over the serie's banners, with the default fanart first
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Null until setSerie runs. Meanwhile getCount reports 0 pages, and getBanner must not be
         * called.
         */
        private List<Banner> banners = null;

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Loads the serie's stored banners and inserts a built banner with id 0 at index 0, so
         * pager position n shows stored banner n-1. All of the built banner's paths come from the
         * serie's default fanart through Tools.getTmdbPath with the backdrop sizes.
         * notifyDataSetChanged makes the pager count its pages again.
         */
        public void setSerie(Serie serie) {
            this.banners = getHelper().getBannerDAO().getBySerie(serie.getId());

            // add default
            Banner banner = new Banner(); // manual banner
            banner.setSerieId(serie.getId());
            banner.setBannerId(0L);
            TmdbConfig config = getConfig();
            banner.setBannerPath(Tools.getTmdbPath(config, config.getBackdropSizes(), -1, serie.getDefaultFanart()));
            banner.setPath(serie.getDefaultFanart());
            banner.setThumbnailPath(Tools.getTmdbPath(config, config.getBackdropSizes(), -2, serie.getDefaultFanart()));
            banner.setVignettePath(Tools.getTmdbPath(config, config.getBackdropSizes(), -3, serie.getDefaultFanart()));
            this.banners.add(0, banner);
            notifyDataSetChanged();
        }

        public Banner getBanner(int position) {
            return banners.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentStatePagerAdapter keeps only nearby fragments alive, so a page's fragment is
            // built again from its banner when the page comes back into view.
            return PhotoActivityFragment.newInstance(this.banners.get(position));
        }


        @Override
        public int getCount() {
            return banners == null ? 0 : banners.size();
        }


    }

}
