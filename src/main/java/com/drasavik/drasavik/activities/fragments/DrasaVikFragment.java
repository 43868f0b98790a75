/*
 * Base fragment that passes the constructor's screen name to Anal.trackScreen on every start. It
 * optionally registers on the default EventBus between onStart and onStop, and owns a
 * DatabaseHelper obtained in onCreate and closed in onDestroy. Subclasses choose to subscribe by
 * calling onStart(true).
 */
package com.drasavik.drasavik.activities.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.drasavik.drasavik.R;
import com.drasavik.drasavik.model.db.DatabaseHelper;
import com.drasavik.drasavik.model.db.TmdbConfig;
import com.drasavik.drasavik.utils.Anal;

import org.greenrobot.eventbus.EventBus;

public abstract class DrasaVikFragment extends Fragment {
    protected DatabaseHelper helper;
    private String name;
    /**
     * Remembered from onStart so that onStop unregisters only when that start registered.
     */
    private boolean subscribe = false;

    public DrasaVikFragment(String name) {
        this.name = name;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void onStart() {
        onStart(false);
    }

    public void onStart(boolean subscribe) {
        super.onStart();
        Anal.trackScreen(getActivity(), name);

        this.subscribe = subscribe;

        if (subscribe) {
            EventBus.getDefault().register(this);
        }
    }

    public void onStop() {
        if (subscribe) {
            EventBus.getDefault().unregister(this);
        }

        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses use helper directly from here on; onDestroy closes it.
        helper = DatabaseHelper.getHelper(getActivity());
    }

    @Override
    public void onDestroy() {
        if (helper != null) {
            helper.close();
        }
        super.onDestroy();
    }

    protected void error(String tag, String msg, Exception e) {
        Log.e(tag, msg, e);
        Toast.makeText(getActivity(), R.string.error_append, Toast.LENGTH_LONG).show();
    }

    /**
     * Gets a helper on demand when onCreate has not set one yet.
     */
    protected DatabaseHelper getHelper() {
        if(helper == null) {
            helper = DatabaseHelper.getHelper(getActivity());
        }
        return helper;
    }

    /**
     * Reads the stored configuration through getHelper, so it works even before onCreate.
     */
    protected TmdbConfig getConfig() {
        return getHelper().getConfig();
    }
}
