/*
 * Shows one episode, chosen by the episodeId extra, and lets the user mark it watched or
 * unwatched. onCreate sets the layout and binds the views once. onStart reloads the episode and
 * its series from the database each time the screen becomes visible, dismisses the matching
 * notification when the screen was opened from one, and fills in the header and details.
 * updateInfo decides which of the unwatch button, the watch button and the airing countdown are
 * visible, and it runs again after every change to the watch state.
 */
package com.drasavik.drasavik.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.drasavik.drasavik.R;
import com.drasavik.drasavik.Tools;
import com.drasavik.drasavik.model.db.Episode;
import com.drasavik.drasavik.model.db.Serie;
import com.drasavik.drasavik.notification.NotifierService;
import com.drasavik.drasavik.utils.Anal;
import com.drasavik.drasavik.utils.SerieHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Display information for an episode
 */
public class EpisodeActivity extends DrasaVikActivity {

    private static final String TAG = EpisodeActivity.class.getName();

    @BindView(R.id.episodeHeaderImgView) public ImageView headerImgView;
    @BindView(R.id.episodeSerieTitleView) public TextView episodeSerieTitle;
    @BindView(R.id.episodeTitleView) public TextView episodeTitle;
    @BindView(R.id.episode_unwatch_btn) public Button unwatchButton;
    @BindView(R.id.episode_announce_info) public TextView announceInfo;
    @BindView(R.id.episode_watch_btn) public ImageButton watchBtn;
    @BindView(R.id.episode_info_title) public TextView infoTitle;
    @BindView(R.id.episode_info_onair) public TextView infoOnair;
    @BindView(R.id.episode_sypnosis) public TextView sypnosis;
    @BindView(R.id.episode_head) public View headContainer;
    @BindView(R.id.episode_content) public View contentContainer;

    private Episode episode;

    /**
     * The air date uses the locale's default date style, and the series air time uses the short
     * time style.
     */
    public DateFormat dateFormat = SimpleDateFormat.getDateInstance();
    public DateFormat timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);

    public EpisodeActivity() {
        super("Episode");
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Passing false means this screen does not subscribe to EventBus.
		internalCreate(R.layout.activity_episode, false);
	}

    @Override
    protected void onStart() {
        super.onStart();

        // A missing extra gives 0. That skips the notification step, but 0 is still looked up
        // below.
        Long episodeId = getIntent().getLongExtra("episodeId", 0);
        // Cancel notif if exist
        if (episodeId != 0) {
            if (getIntent().getBooleanExtra("fromNotification", false)) {
                NotificationManager mNotifyMgr =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Cancels the notification whose id is the episode id narrowed to an int.
                mNotifyMgr.cancel(episodeId.intValue());
                Anal.trackNotification(this, "show");
            }
        }

        // The episode is read again on every start so that the watch state is current. If no
        // episode matches, an error toast is shown and the activity closes before any view is
        // filled.
        episode = helper.getEpisodeDAO().get(episodeId);
        if (episode == null) {
            showErrorToast();
            finish();
            return;
        }

        Serie serie = helper.getSerieDAO().get(episode.getSerieId());
        ImageLoader.getInstance().displayImage(episode.getImage(), headerImgView);

        episodeSerieTitle.setText(serie.getName());
        episodeTitle.setText(Tools.getEpisodeFullName(this, episode));
        updateInfo();

        infoTitle.setText(episode.getName());
        // The air line is the date, then " - " and the short time when the series has an air time,
        // then ", " and the network. Nothing is set when there is no first-aired date.
        if (episode.getFirstAired() != null) {
            if (serie.getAirsTime() != null) {
                String hour = timeFormat.format(serie.getAirsTime());
                infoOnair.setText(dateFormat.format(episode.getFirstAired()) + " - " + hour + ", " + serie.getNetwork());
            } else {
                infoOnair.setText(dateFormat.format(episode.getFirstAired()) + ", " + serie.getNetwork());
            }
        }
        sypnosis.setText(episode.getOverview());
    }

    private void debug() {
        Intent in = new Intent(this, NotifierService.class);
        in.putExtra("episodeId", episode.getId());
        startService(in);
    }

    /**
     * Asks for confirmation first. Only the Yes button unwatches the episode and refreshes the
     * buttons, and a failure there is logged and shown as a toast.
     */
    @OnClick(R.id.episode_unwatch_btn)
    public void onUnwatch() {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.episode_unwatch_title,
                            Tools.getEpisodeFullName(this,
                                    episode.getSeasonNumber(), episode.getEpisodeNumber())))
                    .setMessage(R.string.episode_unwatch_text)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                SerieHelper.unwatchEpisode(EpisodeActivity.this, episode);
                                updateInfo();
                            } catch (Exception e) {
                                Log.e(TAG, "Watch failed for episode : " + episode.getName(), e);
                                Toast.makeText(EpisodeActivity.this, R.string.error_append, Toast.LENGTH_LONG).show();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } catch (Exception e) {
            Log.e(TAG, "can't update episode : " + episode.getName());
            Toast.makeText(this, R.string.error_append, Toast.LENGTH_LONG).show();
        }
    }

    @OnClick(R.id.episode_watch_btn)
    public void onWatch() {
        // Marks the episode watched, refreshes the buttons and records the action for analytics.
        SerieHelper.watchEpisode(this, episode);
        updateInfo();
        Anal.trackMarkView(this, "EpisodeView");
    }

    @OnClick(R.id.episodeCloseBtn)
    public void onClose() {
        finish();
    }

    /**
     * A watched episode shows only the unwatch button. An unwatched one shows the watch button
     * once its air date has passed, or a countdown before then. The countdown is in days while
     * Tools.getDayDiff is above zero and in hours otherwise, so an episode airing later today
     * shows hours.
     */
    private void updateInfo() {
        if (episode.isWatched()) {
            unwatchButton.setVisibility(View.VISIBLE);
            announceInfo.setVisibility(View.GONE);
            watchBtn.setVisibility(View.GONE);
        } else {
            unwatchButton.setVisibility(View.GONE);

            // With no known air date, the episode cannot be marked watched and the text "???" is
            // shown instead.
            if (episode.getFirstAired() == null) {
                watchBtn.setVisibility(View.GONE);
                announceInfo.setVisibility(View.VISIBLE);
                announceInfo.setText("???");
            } else if (episode.getFirstAired().compareTo(new Date()) < 0) {
                announceInfo.setVisibility(View.GONE);
                watchBtn.setVisibility(View.VISIBLE);
            } else {
                Calendar cal = new GregorianCalendar();
                cal.setTime(episode.getFirstAired());

                int dayDiff = Tools.getDayDiff(new GregorianCalendar(), cal);

                announceInfo.setVisibility(View.VISIBLE);
                watchBtn.setVisibility(View.GONE);

                if (dayDiff > 0) {
                    announceInfo.setText(getString(R.string.day_rest, dayDiff));
                } else {
                    int hourDiff = Tools.getHourDiff(new GregorianCalendar(), cal);
                    announceInfo.setText(getString(R.string.hour_rest, hourDiff));
                }
            }
        }
    }
}
