/*
 * Shows one TV series screen, either for a followed series loaded from the local DAOs by id or for
 * a search result that is not yet followed. onCreate picks the first tab and asks
 * TmdbIntentServices for a video, and onStart fills the header from the database or the search
 * result and registers a content observer that onStop unregisters. Tab clicks set currentFragment
 * and call setFragment, which swaps the fragment through injectFragment, while currentButton and
 * lastFragment track the visible tab. EventBus SerieEvent messages refresh or close the screen,
 * VideoEvent reveals the video button, and menu actions update or remove the series locally and in
 * Firebase.
 */
package com.drasavik.drasavik.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Transition;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.OnClick;

import com.drasavik.drasavik.R;
import com.drasavik.drasavik.Tools;
import com.drasavik.drasavik.activities.fragments.SerieEpisodeFragment;
import com.drasavik.drasavik.activities.fragments.SerieInfoFragment;
import com.drasavik.drasavik.activities.fragments.SeriePhotoFragment;
import com.drasavik.drasavik.events.SerieEvent;
import com.drasavik.drasavik.events.VideoEvent;
import com.drasavik.drasavik.model.db.Episode;
import com.drasavik.drasavik.model.db.Serie;
import com.drasavik.drasavik.model.db.TmdbConfig;
import com.drasavik.drasavik.model.firebase.FirebaseHelper;
import com.drasavik.drasavik.model.provider.SerieContentProvider;
import com.drasavik.drasavik.tmdb.models.SearchResponse;
import com.drasavik.drasavik.tmdb.services.TmdbIntentServices;
import com.drasavik.drasavik.utils.NotificationUtils;
import com.drasavik.drasavik.utils.SerieHelper;
import com.drasavik.drasavik.views.transitions.SerieTransition;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the episode fragment's listener so episode changes refresh the header counter, and as
 * the popup listener so popup picks reuse the options menu handling.
 */
public class SerieActivity extends DrasaVikActivity implements SerieEpisodeFragment.SerieFragmentListener, PopupMenu.OnMenuItemClickListener {
    private static String TAG = SerieActivity.class.getName();


    public Serie getSerie() {
        return serie;
    }

    public enum SerieFragment {INFO, PHOTO, EPISODE}

    private SerieContentObserver mObserver;

    /**
     * Set only by a VideoEvent and appended to the watch URL; the video button stays hidden until
     * that event arrives.
     */
    private String videoKey;


    @BindView(R.id.serieTitleView)
    public TextView serieTitleView;
    @BindView(R.id.serieNbToWath)
    public TextView serieNbToWath;
    @BindView(R.id.serieCountInfo)
    public TextView serieCountInfo;

    @BindView(R.id.serieInfoBtn)
    public ToggleButton infoBtn;
    @BindView(R.id.serieEpisodesBtn)
    public ToggleButton episodesBtn;
    @BindView(R.id.seriePhotosBtn)
    public ToggleButton photosBtn;

    @BindView(R.id.serieHeaderImgView)
    public ImageView fanartView;
    @BindView(R.id.serieAddButton)
    public ImageButton followSerieBtn;

    @BindView(R.id.serieMenuBtn)
    public ImageButton menuBtn;

    @BindView(R.id.serieProgressBar)
    public ProgressBar progressBar;


    @BindView(R.id.serieVideoBtn)
    public ImageButton videoBtn;


    /**
     * Taken from the "serieId" extra or from the search result id in onCreate; 0 means no id,
     * which stops getObserver from creating an observer.
     */
    private Long serieId;
    /**
     * Loaded by setupFromSerie; stays null while a search result is shown, so createMenu inflates
     * nothing then.
     */
    private Serie serie;
    /**
     * Non-null only in search mode; onFollow clears it, so following runs at most once per screen.
     */
    private SearchResponse.SearchResult searchSerie;

    @BindView(R.id.topContainer)
    public View topContainer;
    @BindView(R.id.serieBottomContainer)
    public View bottomContainer;


    /**
     * Null until the first injection, which makes injectFragment add the first fragment and
     * replace every later one.
     */
    private Fragment lastFragment = null;
    /**
     * Starts at EPISODE, so the first setFragment(EPISODE) sees last == EPISODE and uses no slide
     * animation.
     */
    private SerieFragment currentFragment = SerieFragment.EPISODE;

    private ToggleButton currentButton;


    public SerieActivity() {
        super("Serie",false);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        internalCreate(R.layout.activity_serie,true);
        setupTransition();

        // getLongExtra returns the default 0 when the extra is absent, which selects the search
        // branch below.
        serieId = getIntent().getLongExtra("serieId",0);

        // Hidden until a VideoEvent supplies a key.
        videoBtn.setVisibility(View.GONE);
        if (serieId != 0) {
            try {
                // Any stored season means episodes can be listed; with none, the info tab is shown
                // instead.
                if (helper.getSeasonDAO().count(serieId) > 0) {
                    setFragment(SerieFragment.EPISODE);

                } else {
                    // setFragment switches on the field, not on its argument, so the field must be
                    // set to the wanted tab first; the argument only tells which tab was shown
                    // before.
                    currentFragment = SerieFragment.INFO;
                    setFragment(SerieFragment.INFO);
                }
                TmdbIntentServices.getVideo(this,serieId,false);
            } catch (Exception e) {
                currentFragment = SerieFragment.INFO;
                setFragment(SerieFragment.INFO);
            }
        } else {
            // This local shadows the field; the field is filled in onStart.
            SearchResponse.SearchResult searchSerie = (SearchResponse.SearchResult) getIntent().getSerializableExtra("searchSerie");
            if (searchSerie!=null) {
                serieId = searchSerie.getId();
                // The info fragment is injected directly rather than through setFragment, and
                // currentButton is set later by setupFromSearch in onStart; lastFragment is null
                // here, so the zero animations are never applied.
                injectFragment(SerieInfoFragment.newInstance(searchSerie),0,0);
                TmdbIntentServices.getVideo(this,serieId,true);
            }
        }

    }

    /**
     * Transitions exist only from Lollipop on; the same SerieTransition built on the header and
     * bottom containers serves entering and leaving.
     */
    private void setupTransition() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Transition tr = new SerieTransition(topContainer,bottomContainer);
            getWindow().setEnterTransition(tr);
            getWindow().setExitTransition(tr);
        }
    }

    /**
     * Clears both window transitions that setupTransition installs, on the same API levels.
     */
    public void removeTransition() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setEnterTransition(null);
            getWindow().setExitTransition(null);
        }
    }

    @Override
    protected void onDestroy() {
        // The observer was already unregistered in onStop; only the reference is dropped here.
        mObserver = null;
        super.onDestroy();
    }

    @Override
    protected void onStart(){
        super.onStart();
        setupTransition();
        // The intent is read again because onFollow writes the followed id into it, so a later
        // start takes the followed-series path.
        Long serieId = getIntent().getLongExtra("serieId",0);
        if (serieId == 0){
            searchSerie = (SearchResponse.SearchResult)getIntent().getSerializableExtra("searchSerie");
            if (searchSerie != null) {
               setupFromSearch(searchSerie);
            } else {
                // Neither extra is present, so there is nothing to show.
                finish();
            }
        } else {
            setupFromSerie(serieId);
        }
        // In search mode the field holds the search result id, so the observer is registered then
        // too; with notifyForDescendants true it also hears URIs below CONTENT_URI.
        if (getObserver() != null) {
            getContentResolver().registerContentObserver(SerieContentProvider.CONTENT_URI, true, mObserver);
        }
    }

    @Override
    protected void onStop() {
        // Pairs with the registration in onStart, which runs again on every start.
        if (mObserver!=null) {
            getContentResolver().unregisterContentObserver(mObserver);
        }
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return createMenu(menu);
    }

    /**
     * Shared by the action bar menu and the popup; returns false with no items when serie is null.
     */
    private boolean createMenu(Menu menu) {
        boolean found = false;

        if (serie != null) {
            getMenuInflater().inflate(R.menu.menu_serie, menu);

            MenuItem mItem  = menu.findItem(R.id.serie_action_archive);
            if (serie.isArchive()) {
                mItem.setTitle(getString(R.string.action_unarchive));
            } else {
                mItem.setTitle(getString(R.string.action_archive));
            }

            mItem  = menu.findItem(R.id.serie_action_all);

            // The "all" item disappears once askForPrevious is set, which the serie_action_all
            // handler does before invalidating the menu.
            if (serie.isAskForPrevious()) {
                mItem.setVisible(false);
            } else {
                mItem.setVisible(true);
            }


            found = true;
        }

        return found;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread (SerieEvent event) {
        // Each case acts only when the event's id equals this screen's id; Long.equals compares
        // values.
        switch((SerieEvent.SerieEventType) event.getType()) {
            case BEGIN_SYNCHRO :
                if (event.getSerieId().equals(serieId)) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                break;
            case UPDATED:
                if (event.getSerieId().equals(serieId)) {
                    // Reloads the header, then lets an open info tab reload its own data before
                    // the progress bar is hidden.
                    setupFromSerie(serieId);
                    if (currentFragment == SerieFragment.INFO) {
                        ((SerieInfoFragment)lastFragment).setupSerie(event.getSerieId());
                    }
                    progressBar.setVisibility(View.GONE);
                }
                break;
            case DELETED:
                if (event.getSerieId().equals(serieId)) {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread (VideoEvent event) {
        this.videoKey = event.getVideo();
        videoBtn.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.serieVideoBtn)
    public void onVideoClick() {
        String url = "https://www.youtube.com/watch?v=" + videoKey;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        Intent intent;
        switch(id) {
            // Removes the series from Firebase and then from the local database, refreshes the
            // widget and closes the screen.
            case R.id.serie_action_unfollow:
                FirebaseHelper.getHelper().removeSerie(serie);
                Tools.deleteSerie(helper,serie.getId());
                SerieHelper.notifyWidget(this);
                finish();
                break;
            case R.id.serie_action_archive:
                // The archive flag is flipped and saved both remotely and locally, then
                // notifications are added or removed to match and the widget is refreshed.
                serie.setArchive(!serie.isArchive());
                FirebaseHelper.getHelper().updateSerie(serie);
                helper.getSerieDAO().update(serie);
                NotificationUtils.addOrRemoveNotification(this, serie);
                SerieHelper.notifyWidget(this);
                break;
            case R.id.serie_action_notif:
                intent = new Intent(this,NotificationTimeActivity.class);
                intent.putExtra(NotificationTimeActivity.SERIE_ID_PARAM,serieId);
                startActivity(intent);
                break;
            case R.id.serie_action_all:
                try {
                    // Saving the flag and invalidating the menu hides this item through
                    // createMenu; an open episode tab then receives the changed series, and any
                    // failure is reported through error.
                    serie.setAskForPrevious(true);
                    helper.getSerieDAO().update(serie);
                    invalidateOptionsMenu();
                    if (lastFragment instanceof  SerieEpisodeFragment) {
                        ((SerieEpisodeFragment)lastFragment).updateSerie(serie);
                    }
                } catch (Exception e) {
                    error(TAG,"Can't change the status of the serie",e);
                }
                break;
            case R.id.serie_action_similar:
                // Opens the search screen in similar mode for this series id.
                intent = new Intent(this,SearchActivity.class);
                intent.putExtra(SearchActivity.SIMILAR_ID,serie.getId());
                intent.putExtra("fromSerie",true);
                intent.putExtra(SearchActivity.SEARCH_TYPE, SearchActivity.SIMILAR);
                startActivity(intent);
                break;
            default:
                // Unknown ids are reported as not handled.
                handled = false;
        }
        return handled;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    public void onEpisodeChange(Serie serie, Episode episode) {
        // An episode change can alter the count to watch or the next air date, so the header
        // counter is recomputed.
        setNextInfo();
    }

    /**
     * Records the tab and fragment given by the caller and checks the matching toggle; other
     * toggles are left as they are.
     */
    public void updateCurrentFragment(SerieFragment serieFragment, Fragment lastFragment) {
        currentFragment = serieFragment;
        this.lastFragment = lastFragment;
        switch (currentFragment) {
            case EPISODE:
                currentButton = episodesBtn;
                break;
            case INFO:
                currentButton = infoBtn;
                break;
            case PHOTO:
                currentButton = photosBtn;
                break;
        }
        if (currentButton!=null) {
            currentButton.setChecked(true);
        }
    }
    @OnClick(R.id.serieMenuBtn)
    public void onMenuBtnClick(){
        // The popup is anchored to the menu button and filled by createMenu, so it stays empty
        // while serie is null.
        PopupMenu popup = new PopupMenu(this,menuBtn);
        createMenu(popup.getMenu());
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    @OnClick({R.id.serieInfoBtn,R.id.serieEpisodesBtn,R.id.seriePhotosBtn})
    public void tabBarClick(ToggleButton button) {
        // Clicking the checked toggle unchecks it, so it is checked again to keep one tab
        // selected.
        if (button == currentButton) {
            currentButton.setChecked(true);
        } else {
            // The old toggle is unchecked before switching, and the previous tab is passed on so
            // setFragment can pick the slide direction.
            currentButton.setChecked(false);
            currentButton = button;
            SerieFragment last = currentFragment;
            if (button == infoBtn) {
                currentFragment = SerieFragment.INFO;
            } else if (button == episodesBtn) {
                currentFragment = SerieFragment.EPISODE;
            } else if (button == photosBtn) {
                currentFragment = SerieFragment.PHOTO;
            }
            setFragment(last);
        }
    }



    @OnClick(R.id.serieAddButton)
    public void onFollow(){
        if (searchSerie != null) {
            // Storing the id in the intent makes the next onStart load the followed series from
            // the database.
            getIntent().putExtra("serieId",searchSerie.getId());
            setIntent(getIntent());
            progressBar.setVisibility(View.VISIBLE);
            SerieHelper.followSerie(this,searchSerie);
            // Switches the header to followed mode, and clearing searchSerie makes later clicks do
            // nothing.
            setupFromSerie(searchSerie.getId());
            searchSerie = null;
        }
    }


    @OnClick(R.id.serieCloseBtn)
    public void closeHandler(){
        finish();
    }


    /**
     * Called after an observed change to enable all three tabs, overriding the count-based states
     * set by setupFromSerie.
     */
    private void enableButtons() {
        infoBtn.setEnabled(true);
        episodesBtn.setEnabled(true);
        photosBtn.setEnabled(true);
    }




    /**
     * Search-mode header: the follow button is shown, the menu and counters are hidden, and only
     * the info tab is enabled and checked.
     */
    private void setupFromSearch(SearchResponse.SearchResult searchSerie) {
        menuBtn.setVisibility(View.GONE);
        followSerieBtn.setVisibility(View.VISIBLE);
        serieNbToWath.setVisibility(View.GONE);
        serieCountInfo.setVisibility(View.GONE);

        ImageLoader.getInstance().displayImage(searchSerie.getBackdrop_path(),fanartView);
        serieTitleView.setText(searchSerie.getName());

        episodesBtn.setEnabled(false);
        photosBtn.setEnabled(false);

        currentFragment = SerieFragment.INFO;
        infoBtn.setChecked(true);
        currentButton = infoBtn;

    }

    /**
     * Finishes when the id is not in the database; otherwise the episode and photo tabs are
     * enabled only when seasons or banners exist, the fanart is shown only when a TMDB config is
     * stored, and the progress bar follows the synchronizing flag.
     */
    private void setupFromSerie(Long serieId) {
        serie = helper.getSerieDAO().get(serieId);
        if (serie == null){
            finish();
        } else {
            TmdbConfig config = getHelper().getConfig();
            int nbSeason = helper.getSeasonDAO().count(serieId);
            episodesBtn.setEnabled(nbSeason > 0);

            photosBtn.setEnabled(helper.getBannerDAO().count(serieId) > 0);
            followSerieBtn.setVisibility(View.GONE);
            serieNbToWath.setVisibility(View.VISIBLE);
            serieCountInfo.setVisibility(View.GONE);
            menuBtn.setVisibility(View.VISIBLE);

            if (config != null) {
                ImageLoader.getInstance().displayImage(Tools.getBackdropPath(config, serie.getDefaultFanart()), fanartView);
            }

            serieTitleView.setText(serie.getName());

            setNextInfo();
            progressBar.setVisibility(serie.isSynchronizing() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * For EPISODE the slide depends on the previous tab: from INFO it enters from the right, from
     * PHOTO from the left, and from EPISODE it has none; INFO and PHOTO always use fixed slides.
     */
    private void setFragment(SerieFragment last) {
        int enter;
        int exit;
        switch (currentFragment) {
            case EPISODE:
                enter = 0;
                exit = 0;
                if (last == SerieFragment.INFO) {
                    enter = R.animator.slide_right_enter;
                    exit = R.animator.slide_left_exit;
                } else if (last == SerieFragment.PHOTO) {
                    enter = R.animator.slide_left_enter;
                    exit = R.animator.slide_right_exit;
                }

                SerieEpisodeFragment fragment = SerieEpisodeFragment.newInstance();

                injectFragment(fragment, enter, exit);
                currentFragment = SerieFragment.EPISODE;
                currentButton = episodesBtn;
                break;
            case INFO:
                injectFragment(SerieInfoFragment.newInstance(serieId), R.animator.slide_left_enter, R.animator.slide_right_exit);
                currentFragment = SerieFragment.INFO;
                currentButton = infoBtn;
                break;
            case PHOTO:
                injectFragment(SeriePhotoFragment.newInstance(serieId), R.animator.slide_right_enter, R.animator.slide_left_exit);
                currentFragment = SerieFragment.PHOTO;
                currentButton = photosBtn;
                break;
        }
        // Every branch sets currentButton, so the toggle of the shown tab ends up checked.
        currentButton.setChecked(true);

    }

    /**
     * Shows the number of episodes to watch, for example "3"; with none left it shows a countdown
     * to the next episode, "???" when only an announced episode exists, or nothing.
     */
    private void setNextInfo() {
        int toWatch = helper.countEpisodeToWatch(serie.getId());
        if (toWatch > 0) {
            serieNbToWath.setText(String.valueOf(toWatch));
            serieNbToWath.setVisibility(View.VISIBLE);
            serieCountInfo.setVisibility(View.GONE);
        } else {
            serieNbToWath.setVisibility(View.GONE);
            Episode nextEpisode  = helper.getNextEpisode(serie.getId(),false);
            if (nextEpisode != null) {
                Calendar episodeDate = new GregorianCalendar();
                episodeDate.setTime(nextEpisode.getFirstAired());

                // A positive day difference is shown in days; zero or less switches to the hour
                // difference.
                int diff = Tools.getDayDiff(new GregorianCalendar(),episodeDate);
                if (diff > 0) {
                    serieCountInfo.setText(getString(R.string.day_rest,diff));
                } else {
                    int hDiff = Tools.getHourDiff(new GregorianCalendar(),episodeDate);
                    serieCountInfo.setText(getString(R.string.hour_rest,hDiff));
                }

                serieCountInfo.setVisibility(View.VISIBLE);

            } else if (helper.hasAnnounceEpisode(serie.getId())){
                serieCountInfo.setText("???");
                serieCountInfo.setVisibility(View.VISIBLE);
            } else {
                serieCountInfo.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The first fragment is added without animation; later ones replace the holder's content with
     * the given animations, and lastFragment is updated before the commit.
     */
    private void injectFragment(Fragment fragment, int enterAnim, int exitAnim) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        if (lastFragment != null) {
            transaction.setCustomAnimations(enterAnim,exitAnim);
            transaction.replace(R.id.serieFragmentHolder, fragment);
        } else {
            transaction.add(R.id.serieFragmentHolder, fragment);
        }

        lastFragment = fragment;
        transaction.commit();
    }


    /**
     * Refreshes the header when the provider reports a change for this series; runs on the main
     * looper handler given by getObserver, since it touches views.
     */
    private class SerieContentObserver extends ContentObserver {

        private final Long serieId;

        public SerieContentObserver(Handler handler, Long serieId) {
            super(handler);
            this.serieId = serieId;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d( TAG , uri.toString());
            // Stays 0 when the last path segment is not a number, so it cannot match a real id; a
            // URI ending in "/1399" matches serieId 1399.
            int uriId = 0;
            try {
                uriId = Integer.parseInt(uri.getLastPathSegment());
            } catch (Exception e) {
                Log.e(TAG,"Can't parse uri",e);
            }
            // The Long is unboxed and compared numerically with the int.
            if (serieId == uriId) {
                try {
                    setupFromSerie(serieId);
                    enableButtons();
                } catch (Exception e ) {
                    error(TAG,"can't refresh serie",e);
                }
            }
        }
    }

    /**
     * Created once per activity and only when an id is known; its handler uses the main looper so
     * onChange can update views.
     */
    private SerieContentObserver getObserver() {
        if (mObserver == null && serieId != 0) {
            mObserver = new SerieContentObserver(new Handler(getMainLooper()),serieId);
        }
        return mObserver;
    }

    /**
     * Saves the new offset, then schedules a notification with that offset for each upcoming
     * episode not yet notified; any failure is only logged.
     */
    public void notificationTimeChange(Integer offset, Integer notificationTime) {
        try {
            serie.setNotificationOffset(offset);
            helper.getSerieDAO().update(serie);
            List<Episode> episodes = helper.getAllNextEpisode(serie.getId(),false);
            for (Episode episode : episodes) {
                if (!episode.isNotified()) {
                    NotificationUtils.notify(this, episode, serie.getNotificationOffset());
                }
            }
        } catch (Exception e) {
            Log.e(TAG,"Error ",e);
        }

    }


}
