/*
 * Base class that ties shared services to an activity's lifecycle. A subclass calls internalCreate
 * from onCreate to set its layout, bind views, optionally register with EventBus and get the
 * database helper. onStart starts the Firebase listener and screen tracking according to the
 * listen and track flags, and onStop stops the listener. onDestroy releases the view bindings and
 * the helper and unregisters from EventBus. getHelper acquires the helper again when it is null.
 */
package com.drasavik.drasavik.activities;

import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.drasavik.drasavik.R;
import com.drasavik.drasavik.Tools;
import com.drasavik.drasavik.model.db.DatabaseHelper;
import com.drasavik.drasavik.model.db.TmdbConfig;
import com.drasavik.drasavik.model.firebase.FirebaseHelper;
import com.drasavik.drasavik.utils.Anal;

import org.greenrobot.eventbus.EventBus;

public abstract class DrasaVikActivity extends AppCompatActivity {

    protected DatabaseHelper helper = null;

    private Unbinder unbinder;

    private final boolean track;
    private String name;
    /**
     * This field is static, so the image loader is set up once per process, by whichever activity
     * reaches internalCreate first.
     */
    private static boolean isImageLoaderInit = false;
    /**
     * onStart and onStop both read this flag, so the Firebase start and stop calls pair up only if
     * it keeps the same value between them.
     */
    private boolean listen = true;

    public DrasaVikActivity(String name) {
        this.name = name;
        track = true;
    }

    public DrasaVikActivity(String name, boolean track) {
        this.name = name;
        this.track = track;
    }

    public boolean isListen() {
        return listen;
    }

    public void setListen(boolean listen) {
        this.listen = listen;
    }

    protected void internalCreate(int layout) {
        internalCreate(layout, true);
    }

    protected void internalCreate(int layout, boolean subscribe) {
        setContentView(layout);

        if (!isImageLoaderInit) {
            Tools.initImageLoader(this);
            isImageLoaderInit = true;
        }

        // View injection with ButterKnife
        unbinder = ButterKnife.bind(this);

        if (subscribe) {
            EventBus.getDefault().register(this);
        }

        // The helper is acquired last, after the content view and bindings exist.
        helper = DatabaseHelper.getHelper(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Enable Firebase listener
        if (listen) {
            FirebaseHelper.start(this);
        }

        if (track) {
            doTrack();
        }
    }

    @Override
    protected void onStop() {
        // Disable Firebase listener
        if (listen) {
            FirebaseHelper.stop();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (unbinder != null) {
            unbinder.unbind();
        }
        unbinder = null;

        if (helper != null) {
            helper.close();
            helper = null;
        }

        // This runs whether or not internalCreate registered the activity.
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for these screens.
        return false;
    }

    public void doTrack() {
        Anal.trackScreen(this, name);
    }

    protected void showErrorToast() {
        Toast.makeText(this, R.string.error_append, Toast.LENGTH_LONG).show();
    }

    protected void error(String TAG, String message, Exception e) {
        error(TAG, message, e, true);
    }

    protected void error(String TAG, String message, Exception e, boolean doToast) {
        Log.e(TAG, message, e);

        if (doToast) {
            Toast.makeText(this, R.string.error_append, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the helper on demand, so it can be used before internalCreate or after onDestroy has
     * closed it.
     */
    public DatabaseHelper getHelper() {
        if (helper == null) {
            helper = DatabaseHelper.getHelper(this);
        }

        return helper;
    }

    protected TmdbConfig getConfig() {
        return getHelper().getConfig();
    }
}
