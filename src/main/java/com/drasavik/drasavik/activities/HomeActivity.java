/*
 * Runs the home screen: a list of the series the user follows, each with its next episode, under a
 * cycling header image that parallax-scrolls and fades. onStart asks SerieService for the watch
 * list, and the answer arrives as a WatchSerieEvent in onEvent, which fills SerieAdapter and the
 * HeaderAnimator. Later changes from SerieContentProvider reach SerieContentObserver, which
 * patches single rows through updateTable. Swiping a row marks one or all episodes after a 5000 ms
 * undo window. Buttons and the menu toggle calendar, list and history fragments; the methods that
 * open one of them clear the other two fields.
 */
package com.drasavik.drasavik.activities;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.drasavik.drasavik.Constants;
import com.drasavik.drasavik.R;
import com.drasavik.drasavik.Tools;
import com.drasavik.drasavik.account.AccountAuthenticatorActivity;
import com.drasavik.drasavik.activities.fragments.CalendarFragment;
import com.drasavik.drasavik.activities.fragments.HistoryFragment;
import com.drasavik.drasavik.activities.fragments.SerieListFragment;
import com.drasavik.drasavik.events.WatchSerieEvent;
import com.drasavik.drasavik.model.WatchSerie;
import com.drasavik.drasavik.model.provider.SerieContentProvider;
import com.drasavik.drasavik.services.SerieService;
import com.drasavik.drasavik.utils.Anal;
import com.drasavik.drasavik.utils.RateUtils;
import com.drasavik.drasavik.utils.RecyclerPauseScollListener;
import com.drasavik.drasavik.utils.SerieHelper;
import com.drasavik.drasavik.views.HeaderAnimator;
import com.drasavik.drasavik.views.transitions.FabTransition;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

/**
 * Implements PopupMenu's click listener so that the popup menu from menuBtn is handled by the same
 * code as the options menu.
 */
public class HomeActivity extends DrasaVikActivity implements PopupMenu.OnMenuItemClickListener {

    private static String TAG = HomeActivity.class.getName();

    /**
     * Kept as a field so that onSwiped can call back into the helper for the row it has just
     * rebound.
     */
    private ItemTouchHelper itemTouchHelper;
    /**
     * The three fragment fields hold the overlay that is currently shown, or null when it is
     * hidden; the toggle methods and onBackPressed decide what to do by testing them.
     */
    public HistoryFragment historyFragment;
    public SerieListFragment serieListFragment;
    public CalendarFragment calendarFragment;

    @BindView(R.id.headerImageContainer)
    public RelativeLayout headerImgContainer;

    @BindView(R.id.headerImgView)
    public ImageView headerImgView;

    @BindView(R.id.headerImgView2)
    public ImageView headerImgView2;

    @BindView(R.id.backgroundItemView)
    public View backgroundItemView;

    @BindView(R.id.headerEpisodeTitle)
    public TextView headerEpisodeTitle;

    @BindView(R.id.headerOverlay)
    public View headerOverlay;

    @BindView(R.id.serieListView)
    public RecyclerView serieListView;

    @BindView(R.id.homeSearchButton)
    public ImageButton fabButton;

    @BindView(R.id.homeMenuBtn)
    public ImageButton menuBtn;

    @BindView(R.id.homeCalendarBtn)
    public ImageButton calBtn;

    @BindView(R.id.homeNoMoreContainer)
    public View noMoreContainer;

    /**
     * Set from the list's top padding in onCreate: the scroll distance over which the header moves
     * and the title fades.
     */
    private static int maxImageMargin;
    /**
     * 97 dp in pixels (291 px at density 3), used as the assumed height of each row when
     * estimating how far the list has scrolled.
     */
    private int dp97;
    private int listTopPadding;
    /**
     * Estimated number of pixels the list has scrolled, recomputed in ParallaxScroller and set
     * back to 0 by resetScroll.
     */
    private int currentScrollY = 0;

    /**
     * Starts as the same ArrayList that the adapter is built with; onEvent replaces it with each
     * loaded list and hands that list to the adapter too.
     */
    private List<WatchSerie> series;
    private ImageLoader imageLoader;

    private HeaderAnimator<WatchSerie> headerAnimator;

    /**
     * As well as returning the URL, writes the series and episode name into the header title. It
     * returns an empty string when the item, its series, its episode or the title view is missing.
     */
    private HeaderAnimator.HeaderAnimatorListener<WatchSerie> headerAnimatorListener = new HeaderAnimator.HeaderAnimatorListener<WatchSerie>() {
        @Override
        public String getHeaderImageUrl(WatchSerie item) {
            String episodeImage = "";
            if (item != null && item.getSerie() != null && item.getEpisode() != null && HomeActivity.this.headerEpisodeTitle != null) {
                String fullName = Tools.getEpisodeFullName(HomeActivity.this, item.getEpisode());
                HomeActivity.this.headerEpisodeTitle.setText(getString(R.string.home_header_episode, item.getSerie().getName(), fullName));
                episodeImage = item.getEpisode().getImage();
            }
            return episodeImage;
        }
    };

    /**
     * Registered in onStart and unregistered in onStop, so provider changes are only applied while
     * the activity is visible.
     */
    private ContentObserver mObserver;

    public HomeActivity() {
        // The name given to the base activity.
        super("Home");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything below reads the @BindView fields, so this layout setup must come first.
        internalCreate(R.layout.activity_home);
        headerAnimator = new HeaderAnimator<>(headerImgView, headerImgView2, headerAnimatorListener);

        // maxImageMargin and listTopPadding are both taken from the list's top padding: the header
        // sits in that padded area above the first row.
        maxImageMargin = serieListView.getPaddingTop();
        float density = getResources().getDisplayMetrics().density;
        dp97 = (int) (97 * density);
        listTopPadding = serieListView.getPaddingTop();

        imageLoader = ImageLoader.getInstance();

        serieListView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        serieListView.setLayoutManager(llm);

        // The adapter keeps this same list until setSeries gives it another one.
        series = new ArrayList<>();

        final SerieAdapter adapter = new SerieAdapter(this, series);
        serieListView.setAdapter(adapter);

        // Drag directions are 0, so rows can only be swiped. A left swipe marks one episode and a
        // right swipe marks all of them.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback =
            new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

                Drawable background;
                Drawable xMark;
                Drawable allMark;
                int xMarkMargin;
                // The drawables are created on the first onChildDraw, not when the callback is
                // built.
                boolean initiated;

                private void init() {
                    background = new ColorDrawable(getResources().getColor(R.color.et_searchButtonHighlightedBackgroundColor));
                    xMark = ContextCompat.getDrawable(HomeActivity.this, R.drawable.check_one);
                    xMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    allMark = ContextCompat.getDrawable(HomeActivity.this, R.drawable.ic_done_all_grey_48dp);
                    allMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    // 15 dp from the system density, for example 45 px at density 3, kept between
                    // the icon and the row edge.
                    xMarkMargin = (int) (10 * 1.5f * Resources.getSystem().getDisplayMetrics().density);
                    initiated = true;
                }

                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    Log.i(TAG, "MOVE");
                    return false;
                }

                @Override
                public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    if (viewHolder instanceof SerieAdapter.ViewHolder) {
                        SerieAdapter.ViewHolder vh = (SerieAdapter.ViewHolder) viewHolder;
                        if (vh.getViewType() == 0) {
                            return super.getSwipeDirs(recyclerView, viewHolder);
                        }
                    }
                    return 0;
                }

                @Override
                public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                    Drawable imageToUse;
                    int intrinsicWidth;
                    int backgroundLeft;
                    int backgroundRight;
                    int xMarkLeft;
                    int xMarkRight;

                    if (((SerieAdapter.ViewHolder) viewHolder).getSwipeState() == 0) {

                        View itemView = viewHolder.itemView;

                        // A holder that is no longer bound skips drawing altogether, including the
                        // call to super.
                        if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) //using this instead of getLayoutPosition()==RecyclerView.NO_POSITION
                        {
                            return;
                        }

                        if (!initiated) {
                            init();
                        }

                        // Negative dX means a left swipe, which reveals the right edge with the
                        // single-mark icon. Zero or positive dX uses the mark-all icon at the left
                        // edge.
                        if (dX < 0) {
                            intrinsicWidth = xMark.getIntrinsicWidth();
                            backgroundLeft = itemView.getRight() + (int) dX;
                            backgroundRight = itemView.getRight();

                            imageToUse = xMark;
                            xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
                            xMarkRight = itemView.getRight() - xMarkMargin;
                            draw(itemView, c, backgroundLeft, backgroundRight, xMarkLeft, xMarkRight, imageToUse);
                        } else {
                            intrinsicWidth = allMark.getIntrinsicWidth();
                            backgroundLeft = itemView.getLeft();
                            backgroundRight = itemView.getLeft() + (int) dX;

                            imageToUse = allMark;
                            xMarkLeft = itemView.getLeft() + xMarkMargin;
                            xMarkRight = itemView.getLeft() + xMarkMargin + intrinsicWidth;
                            draw(itemView, c, backgroundLeft, backgroundRight, xMarkLeft, xMarkRight, imageToUse);
                        }
                    }
                    // Super applies the dX translation that slides the row.
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }

                // The background spans the row's full height between the given horizontal bounds,
                // and the icon is centred vertically: a 200 px row with a 48 px icon puts the icon
                // 76 px below the top.
                private void draw(View itemView, Canvas c, int backgroundLeft, int backgroundRight, int xMarkLeft, int xMarkRight, Drawable imageToUse) {
                    background.setBounds(backgroundLeft, itemView.getTop(), backgroundRight, itemView.getBottom());
                    background.draw(c);
                    int itemHeight = itemView.getBottom() - itemView.getTop();
                    int intrinsicHeight = imageToUse.getIntrinsicHeight();

                    int xMarkTop = itemView.getTop() + ((itemHeight - intrinsicHeight) / 2);
                    int xMarkBottom = xMarkTop + intrinsicHeight;
                    imageToUse.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

                    imageToUse.draw(c);
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    if (viewHolder instanceof SerieAdapter.ViewHolder) {
                        SerieAdapter.ViewHolder vh = (SerieAdapter.ViewHolder) viewHolder;
                        if (vh.getSwipeState() != 0) {
                            //Swipe already initiated commiting the swipe
                            vh.commitSwipe();
                        } else {
                            if (direction == ItemTouchHelper.LEFT) {
                                vh.swipedOne();
                            } else if (direction == ItemTouchHelper.RIGHT) {
                                vh.swipedAll();
                            }
                            adapter.notifyItemChanged(viewHolder.getAdapterPosition());
                            // Tells the helper the row view is detached so that it drops its swipe
                            // state for it, letting the rebound row stay in place showing the undo
                            // view.
                            itemTouchHelper.onChildViewDetachedFromWindow(viewHolder.itemView);
                        }
                    }
                }
            };

        itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(serieListView);

        RecyclerPauseScollListener pauseScollListener = new RecyclerPauseScollListener(imageLoader, true, true);
        serieListView.addOnScrollListener(new ParallaxScroller(pauseScollListener));
        // The observer's Handler is on the main looper, so onChange and updateTable run on the UI
        // thread.
        this.mObserver = new SerieContentObserver(new Handler(Looper.getMainLooper()));

        RateUtils.addCount(this);
        RateUtils.setFirstOpen(this);

        // Only signed-in, non-anonymous users are reloaded. A failure whose message contains
        // "TOKEN_EXPIRED" opens the authenticator with the showWarning extra; success and other
        // failures do nothing here.
        FirebaseUser fUser = FirebaseAuth.getInstance().getCurrentUser();
        if (fUser != null && fUser.isAnonymous() == false) {
            fUser.reload().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        // User info updated, everything works !
                    } else {
                        Exception exception = task.getException();
                        if (exception != null && exception.getMessage().indexOf("TOKEN_EXPIRED") != -1) {
                            // We should reauthenticate user with this error
                            Intent authIntent = new Intent(HomeActivity.this, AccountAuthenticatorActivity.class);
                            authIntent.putExtra("showWarning", true);
                            HomeActivity.this.startActivity(authIntent);
                        }
                    }
                }
            });
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The list comes back asynchronously as a WatchSerieEvent handled in onEvent.
        SerieService.getWatchList(this);
        // The true flag also delivers changes to URIs below CONTENT_URI; SerieContentObserver
        // reads the series id from the last segment.
        getContentResolver().registerContentObserver(SerieContentProvider.CONTENT_URI, true, mObserver);
        resetScroll();
        // The preference is cleared right after the dialog is shown, so the anonymous notice
        // appears once.
        if (Tools.getPrefBoolean(this, Constants.SHOW_ANONYMOUS)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.anonymous_message);
            builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
            AlertDialog dialog = builder.create();
            dialog.show();
            Tools.setPrefValue(this, Constants.SHOW_ANONYMOUS, false);
        }
    }

    @Override
    protected void onStop() {
        // Balances the registration in onStart.
        getContentResolver().unregisterContentObserver(mObserver);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The header cycles only while the activity is resumed; onPause stops it.
        headerAnimator.start();
    }

    @Override
    protected void onPause() {
        headerAnimator.stop();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        // Shared with the popup menu so both menus show the same items.
        setupMenu(menu);
        return true;
    }

    /**
     * Anonymous users see the link item instead of the account item. A null user goes through the
     * else branch and sees the account item.
     */
    private void setupMenu(Menu menu) {
        MenuItem linkItem = menu.findItem(R.id.home_action_link);
        MenuItem accountItem = menu.findItem(R.id.home_action_account);
        FirebaseUser fUser = FirebaseAuth.getInstance().getCurrentUser();
        if (fUser != null && fUser.isAnonymous()) {
            linkItem.setVisible(true);
            accountItem.setVisible(false);
        } else {
            linkItem.setVisible(false);
            accountItem.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.home_action_account:
                intent = new Intent(HomeActivity.this, AccountActivity.class);
                break;
            case R.id.home_action_link:
                intent = new Intent(HomeActivity.this, AccountAuthenticatorActivity.class);
                break;
            case R.id.home_show_history:
                showHideHistory();
                return true;
            case R.id.home_suggest:
                Tools.sendFeedback(this);
                return true;
        }
        if (intent != null) {
            startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Popup items go through the same handling as options-menu items.
        return onOptionsItemSelected(item);
    }

    private enum RateType {
        YES,
        NO
    }

    /**
     * The answer to the first rate question, which decides what a later yes means.
     */
    private RateType lastType = RateType.YES;

    /**
     * When clicked, either button turns the rate row into its second question: a yes leads to the
     * rate prompt and a no to the feedback prompt. The buttons become plain yes/no, and the answer
     * is then passed to onRateClick.
     */
    private class RateClickListener implements View.OnClickListener {

        private final SerieAdapter.ViewHolder holder;
        private RateType type;
        private HomeActivity listener;

        public RateClickListener(SerieAdapter.ViewHolder holder, RateType type, HomeActivity listener) {
            this.holder = holder;
            this.type = type;
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            if (holder.yesBtn != null) {
                holder.yesBtn.setText(R.string.rate_yes);
            }
            if (holder.noBtn != null) {
                holder.noBtn.setText(R.string.rate_no);
            }
            if (holder.questionView != null) {
                if (type == RateType.NO) {
                    holder.questionView.setText(R.string.rate_feedback_us);
                } else {
                    holder.questionView.setText(R.string.rate_us);
                }
            }
            listener.onRateClick(type);
        }
    }

    /**
     * 0 while the first rate question is shown, 1 after it has been answered. Each bind of the
     * rate row sets it back to 0.
     */
    private int step;

    /**
     * At step 0 the answer is stored and the step moves to 1. At step 1 a yes opens the market if
     * the first answer was yes, or sends feedback if it was no; a no resets the rate count. Step
     * stays 1, so further clicks repeat the step-1 action.
     */
    public void onRateClick(RateType type) {
        if (step == 1) {
            if (type == RateType.YES) {
                if (lastType == RateType.YES) {
                    RateUtils.openMarket(this);
                } else {
                    RateUtils.sendFeedback(this);
                }
            } else {
                RateUtils.resetCount(this);
            }
        } else if (step == 0) {
            lastType = type;
            step = 1;
        }
    }

    /**
     * Series rows come first, then an optional rate row. The two maps are keyed by series id so
     * that a pending swipe survives row recycling. adapterHandler belongs to the thread that
     * builds the adapter, which is onCreate's.
     */
    public class SerieAdapter extends RecyclerView.Adapter<SerieAdapter.ViewHolder> {

        private List<WatchSerie> series;
        private final Context context;

        /**
         * Series id to swipe state (1 one episode, 2 all) for rows that are waiting for their
         * commit.
         */
        private Map<Long, Integer> pendingMarkedSerie;
        /**
         * Series id to the delayed commit Runnable, so that cancel and commitSwipe can remove it
         * from adapterHandler.
         */
        private Map<Long, Runnable> pendingHandler;
        private Handler adapterHandler = new Handler();

        public SerieAdapter(Context context, List<WatchSerie> series) {
            this.series = series;
            this.context = context;
            this.pendingMarkedSerie = new HashMap<>();
            this.pendingHandler = new HashMap<>();
        }

        /**
         * Replaces the list reference, not its contents, and rebinds every row.
         */
        public void setSeries(List<WatchSerie> series) {
            this.series = series;
            notifyDataSetChanged();
        }

        @Override
        public SerieAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            SerieAdapter.ViewHolder vh = null;
            View v;
            if (viewType == 0) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_serie_adapter, parent, false);
                vh = new SerieAdapter.ViewHolder(v, viewType);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rate_adapter, parent, false);
                vh = new SerieAdapter.ViewHolder(v, viewType);
            }

            return vh;
        }

        @Override
        public int getItemViewType(int position) {
            // Any position past the last series is the rate row (type 1). getItemCount adds that
            // one extra row only while the rate status is on, and counts a null list as empty.
            return series == null || position >= series.size() ? 1 : 0;
        }

        @Override
        public void onBindViewHolder(final SerieAdapter.ViewHolder holder, int position) {
            try {
                if (holder.getItemViewType() == 1) {
                    step = 0;
                    holder.yesBtn.setText(R.string.rate_enjoy_yes);
                    holder.noBtn.setText(R.string.rate_enjoy_no);
                    holder.questionView.setText(R.string.rate_drasavik_enjoy);
                    holder.yesBtn.setOnClickListener(new RateClickListener(holder, RateType.YES, HomeActivity.this));
                    holder.noBtn.setOnClickListener(new RateClickListener(holder, RateType.NO, HomeActivity.this));
                } else {
                    final WatchSerie ws = series.get(position);
                    holder.ws = ws;
                    // Reset the imageView
                    holder.imageView.setImageResource(R.drawable.grey_rect);
                    String posterPath = Tools.getPosterPath(HomeActivity.this.getConfig(), ws.getSerie().getDefaultPoster());
                    // Load the image
                    final String originalUrl = ws.getSerie().getDefaultPoster();
                    holder.serieId = ws.getSerie().getId();
                    imageLoader.displayImage(posterPath, holder.imageView, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // Only a decoding error retries with the raw default poster value.
                            // Other failures leave the placeholder.
                            if (failReason.getType().equals(FailReason.FailType.DECODING_ERROR)) {
                                if (originalUrl != null) {
                                    imageLoader.displayImage(originalUrl, (ImageView) view);
                                }
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });
                    holder.titleView.setText(ws.getSerie().getName());
                    holder.subtitleView.setText(getString(R.string.home_subtitle_episode,
                        Tools.getEpisodeFullName(context, ws.getEpisode().getSeasonNumber(), ws.getEpisode().getEpisodeNumber()),
                        ws.getEpisode().getName()));
                    holder.nbEpisode.setText(ws.getCount().toString());

                    // A pending row gets back its state and undo view. setSwiped leaves an
                    // existing timer for that id running, so rebinding does not extend the 5000
                    // ms.
                    if (pendingMarkedSerie.containsKey(ws.getSerie().getId())) {
                        holder.swipeState = pendingMarkedSerie.get(ws.getSerie().getId());
                        holder.setSwiped();
                    } else {
                        holder.setNormal();
                        holder.swipeState = 0;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Updating row error", e);
            }
        }

        @Override
        public int getItemCount() {
            // For example, 3 series with the rate status on give 4 rows, and a null list with it
            // on gives only the rate row.
            return (series != null ? series.size() : 0) + (RateUtils.getRateStatus(HomeActivity.this) ? 1 : 0);
        }

        /**
         * Holds the views of both row types; the views of the other type are null, so code must
         * check getViewType or the field before using them.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final TextView titleView;
            public final TextView subtitleView;
            public final TextView nbEpisode;
            public final ImageView imageView;
            public WatchSerie ws;
            public Long serieId;
            public final Button yesBtn;
            public final Button noBtn;
            public final TextView questionView;
            private int viewType;
            public View infoContainer;
            public View markContainer;
            public Button cancelBtn;
            public TextView cancelText;
            private int swipeState = 0; // 0 - None, 1 - One, 2 - All;

            public ViewHolder(View itemView, int viewType) {
                super(itemView);
                this.viewType = viewType;
                if (viewType == 0) {
                    yesBtn = null;
                    noBtn = null;
                    questionView = null;
                    titleView = (TextView) itemView.findViewById(R.id.homeSerieTitleView);
                    subtitleView = (TextView) itemView.findViewById(R.id.homeSerieSubtitleView);
                    nbEpisode = (TextView) itemView.findViewById(R.id.homeNbEpisodes);
                    imageView = (ImageView) itemView.findViewById(R.id.homeSeriePosterView);
                    infoContainer = itemView.findViewById(R.id.homeSerieInfoContainer);
                    markContainer = itemView.findViewById(R.id.homeSerieMarkContainer);
                    cancelBtn = (Button) itemView.findViewById(R.id.homeSerieCancelBtn);
                    cancelText = (TextView) itemView.findViewById(R.id.homeSerieCancelText);
                    // swipeState is still 0 at construction, so a new series row always starts in
                    // the normal state.
                    if (swipeState == 0) {
                        setNormal();
                    } else {
                        setSwiped();
                    }
                } else {
                    yesBtn = (Button) itemView.findViewById(R.id.rate_yes);
                    noBtn = (Button) itemView.findViewById(R.id.rate_no);
                    questionView = (TextView) itemView.findViewById(R.id.rate_question_text);
                    titleView = null;
                    subtitleView = null;
                    nbEpisode = null;
                    imageView = null;
                }
            }

            public int getSwipeState() {
                return swipeState;
            }

            public int getViewType() {
                return viewType;
            }

            /**
             * Only records the state. The undo view appears when onSwiped's notifyItemChanged
             * rebinds the row.
             */
            public void swipedOne() {
                swipeState = 1;

                pendingMarkedSerie.put(serieId, swipeState);
            }

            public void swipedAll() {
                swipeState = 2;
                pendingMarkedSerie.put(serieId, swipeState);
            }

            /**
             * A click opens SerieActivity for this row's serieId with a scene transition. The undo
             * view is hidden and its cancel listener cleared.
             */
            private void setNormal() {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, SerieActivity.class);
                        intent.putExtra("serieId", serieId);
                        startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(HomeActivity.this).toBundle());
                    }
                });
                infoContainer.setVisibility(View.VISIBLE);
                markContainer.setVisibility(View.GONE);
                cancelBtn.setOnClickListener(null);
            }

            /**
             * Hides the series info and shows the undo text for state 1 (one episode) or 2 (all).
             * Cancel drops the timer and both map entries and returns the row to normal without
             * marking anything.
             */
            private void setSwiped() {
                itemView.setOnClickListener(null);
                infoContainer.setVisibility(View.GONE);
                markContainer.setVisibility(View.VISIBLE);
                if (swipeState == 1) {
                    cancelText.setText(R.string.home_cancel_text);
                } else {
                    cancelText.setText(R.string.home_cancel_all);
                }
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Runnable runnable = pendingHandler.get(serieId);
                        adapterHandler.removeCallbacks(runnable);
                        pendingHandler.remove(serieId);
                        pendingMarkedSerie.remove(serieId);
                        swipeState = 0;
                        setNormal();
                    }
                });
                // Only one delayed commit is scheduled per series id. Rebinding a pending row
                // reuses the timer that is already running instead of restarting the 5000 ms
                // delay. The commit keeps this series, since the holder may be recycled for
                // another one before it runs.
                if (!pendingHandler.containsKey(serieId)) {
                    final Long markedId = serieId;
                    final WatchSerie markedWs = ws;
                    // The state is captured now because swipeState can change before the timer
                    // fires.
                    final boolean all = swipeState == 2;
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            pendingMarkedSerie.remove(markedId);
                            pendingHandler.remove(markedId);
                            updateWatchSerie(markedWs, all);
                        }
                    };
                    pendingHandler.put(serieId, runnable);
                    adapterHandler.postDelayed(runnable, 5000);
                }
            }

            /**
             * Commits at once: it cancels the timer, clears the entries and marks the episodes.
             * The row is redrawn when updateTable, called by updateWatchSerie, notifies the
             * adapter.
             */
            public void commitSwipe() {
                Runnable runnable = pendingHandler.get(serieId);
                adapterHandler.removeCallbacks(runnable);
                pendingMarkedSerie.remove(serieId);
                pendingHandler.remove(serieId);
                updateWatchSerie(ws, swipeState == 2);
                swipeState = 0;
            }
        }
    }

    /**
     * Marks the current episode watched and reloads the entry. In all mode it repeats until
     * getCount() is 0, so an entry with count 3 takes three passes. The final entry is then
     * applied to the list.
     */
    public void updateWatchSerie(WatchSerie ws, boolean all) {
        while (true) {
            SerieHelper.watchEpisode(this, ws.getEpisode().getId());
            ws = helper.getWatchSerie(ws.getSerie().getId());
            if (!all || ws.getCount() == 0) {
                break;
            }
        }
        updateTable(ws);
        Anal.trackMarkView(this, "Home");
    }

    @OnClick(R.id.homeMenuBtn)
    public void menuBtnClickHandler() {
        PopupMenu popup = new PopupMenu(this, menuBtn);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_home, popup.getMenu());
        setupMenu(popup.getMenu());
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    @OnClick(R.id.homeSearchButton)
    public void searchClickHandler() {
        Intent intent = new Intent(this, PreSearchActivity.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this, fabButton, "homeFabTransitionName");
            FabTransition.addExtras(intent,
                ContextCompat.getColor(this, R.color.et_searchButtonBackgroundColor), R.drawable.plus);
            startActivity(intent, options.toBundle());
        } else {
            startActivity(intent);
        }
    }

    @OnClick(R.id.homeWatchBtn)
    public void onWatchClick() {
        if (serieListFragment != null) {
            showFragment(null, serieListFragment, 0);
            serieListFragment = null;
        } else {
            Fragment oldFragment = calendarFragment != null ? calendarFragment : historyFragment;
            serieListFragment = SerieListFragment.newInstance();
            showFragment(serieListFragment, oldFragment, R.id.homeFragmentContainer);
            calendarFragment = null;
            historyFragment = null;
        }
    }

    @OnClick(R.id.homeCalendarBtn)
    public void onCalClick() {
        if (calendarFragment != null) {
            showFragment(null, calendarFragment, 0);
            calendarFragment = null;
        } else {
            Fragment oldFragment = serieListFragment != null ? serieListFragment : historyFragment;
            calendarFragment = CalendarFragment.newInstance();
            showFragment(calendarFragment, oldFragment, R.id.homeFragmentContainer);
            serieListFragment = null;
            historyFragment = null;
        }
    }

    public void showHideHistory() {
        if (historyFragment != null) {
            showFragment(null, historyFragment, 0);
            historyFragment = null;
        } else {
            Fragment oldFragment = serieListFragment != null ? serieListFragment : calendarFragment;
            historyFragment = HistoryFragment.newInstance();
            showFragment(historyFragment, oldFragment, R.id.homeFragmentContainer);
            serieListFragment = null;
            calendarFragment = null;
        }

    }

    @Override
    public void onBackPressed() {
        if (calendarFragment != null) {
            showFragment(null, calendarFragment, R.id.homeFragmentContainer);
            calendarFragment = null;
        } else {
            if (serieListFragment != null) {
                showFragment(null, serieListFragment, R.id.homeFragmentContainer);
                serieListFragment = null;
            } else {
                if (historyFragment != null) {
                    showFragment(null, historyFragment, R.id.homeFragmentContainer);
                    historyFragment = null;
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Empty-list state: stops the header cycle, clears the title and shows the same static
     * wallpaper in both header views.
     */
    private void setHomeNoMore() {
        noMoreContainer.setVisibility(View.VISIBLE);
        headerAnimator.stop();
        headerEpisodeTitle.setText("");
        headerImgView.setImageResource(R.drawable.wall1024);
        headerImgView2.setImageResource(R.drawable.wall1024);
    }

    /**
     * A null newFragment removes oldFragment and ignores container. Otherwise the new fragment
     * replaces the container's content when an old one exists, or is added when none does. Uses
     * the framework FragmentManager, and commit is applied asynchronously.
     */
    private void showFragment(Fragment newFragment, Fragment oldFragment, int container) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.home_enter, R.animator.home_exit);
        if (newFragment == null) {
            fragmentTransaction.remove(oldFragment);
        } else {
            if (oldFragment != null) {
                fragmentTransaction.replace(container, newFragment);
            } else {
                fragmentTransaction.add(container, newFragment);
            }
        }

        fragmentTransaction.commit();
    }

    private class SerieContentObserver extends ContentObserver {

        public SerieContentObserver(Handler handler) {
            super(handler);
        }

        /**
         * Takes the last path segment as the series id, so a URI ending in /42 refreshes series
         * 42. A parse or lookup failure is printed and ignored.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(TAG, uri.toString());
            String serieId = uri.getLastPathSegment();
            WatchSerie serie = null;
            try {
                serie = helper.getWatchSerie(Long.parseLong(serieId));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (serie != null) {
                updateTable(serie);
            }
        }
    }

    /**
     * Forwards both scroll callbacks to the image loader's pause listener, then moves and fades
     * the header from the estimated scroll offset.
     */
    private class ParallaxScroller extends RecyclerView.OnScrollListener {

        private final RecyclerPauseScollListener listener;

        public ParallaxScroller(RecyclerPauseScollListener listener) {
            this.listener = listener;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            this.listener.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            this.listener.onScrolled(recyclerView, dx, dy);
            View child = recyclerView.getChildAt(0);
            if (child != null) {
                RecyclerView.ViewHolder firstVisibleHolder = recyclerView.getChildViewHolder(child);
                if (firstVisibleHolder != null) {
                    // Padding minus the first child's top, plus its position times dp97. With
                    // padding 600: position 0 at top 450 gives 150; position 2 at top 100 with
                    // dp97 291 gives 1082.
                    currentScrollY = listTopPadding - firstVisibleHolder.itemView.getTop() + firstVisibleHolder.getAdapterPosition() * dp97;
                }
                // Beyond maxImageMargin the header keeps its last margin and alpha.
                if (currentScrollY <= maxImageMargin) {

                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) headerImgContainer.getLayoutParams();
                    // Moves the header at half the scroll speed, so 300 px of scroll gives a -150
                    // margin; min keeps the margin at 0 or below.
                    int top = Math.min(0, -currentScrollY / 2);
                    lp.setMargins(0, top, 0, 0);
                    headerImgContainer.setLayoutParams(lp);

                    // Linear fade from 255 at 0 to 0 at maxImageMargin. With a margin of 600 and a
                    // scroll of 150, 255 - 38250/600 gives 255 - 63 = 192.
                    int alpha = 255 - (255 * (currentScrollY)) / maxImageMargin;
                    int previous = headerEpisodeTitle.getCurrentTextColor();
                    int newColor = Color.argb(alpha, Color.red(previous), Color.green(previous), Color.blue(previous));
                    headerEpisodeTitle.setTextColor(newColor);
                }
            }
        }
    }

    /**
     * Puts the header back at the top when the screen starts; the title colour is not touched
     * here.
     */
    private void resetScroll() {
        currentScrollY = 0;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) headerImgContainer.getLayoutParams();
        lp.setMargins(0, 0, 0, 0);
        headerImgContainer.setLayoutParams(lp);
    }


    @Subscribe
    public void onEvent(WatchSerieEvent event) {
        WatchSerieEvent.WatchSerieEventType eventType = (WatchSerieEvent.WatchSerieEventType) event.getType();
        switch (eventType) {
            case WATCH_SERIE_LOADED:
                headerAnimator.reset();
                series = event.getWatchSeries();
                if (series != null && series.size() > 0) {
                    headerAnimator.setItems(series);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            if (noMoreContainer != null) {
                                noMoreContainer.setVisibility(View.GONE);
                            }
                            final SerieAdapter adapter = (SerieAdapter) serieListView.getAdapter();
                            adapter.setSeries(series);
                            headerAnimator.start();
                        }
                    });
                } else {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            final SerieAdapter adapter = (SerieAdapter) serieListView.getAdapter();
                            adapter.setSeries(series);
                            setHomeNoMore();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Finds the row by series id. A count of 0 removes it with a single-item notification;
     * otherwise the count and episode are copied, and the list is re-sorted and fully refreshed.
     * An unknown series is added only with a positive count and not archived, which also hides the
     * empty state and restarts the header.
     */
    private void updateTable(WatchSerie serie) {
        boolean found = false;
        if (serieListView != null) {
            SerieAdapter adapter = (SerieAdapter) serieListView.getAdapter();
            // This is the adapter's own list, which may differ from the activity field after
            // setSeries. An empty load may have left none: a series that appears starts one.
            if (adapter.series == null) {
                adapter.series = new ArrayList<>();
            }
            List<WatchSerie> series = adapter.series;
            for (int i = 0; i < series.size(); i++) {
                WatchSerie ws = series.get(i);
                if (ws.getSerie().getId().equals(serie.getSerie().getId())) {
                    if (serie.getCount().equals(0)) {
                        series.remove(i);
                        adapter.notifyItemRemoved(i);
                    } else {
                        ws.setCount(serie.getCount());
                        ws.setEpisode(serie.getEpisode());
                        Tools.sortWatchList(series);
                        adapter.notifyDataSetChanged();
                    }
                    found = true;
                    break;
                }
            }
            if (!found) {
                if (serie.getCount() > 0 && !serie.getSerie().isArchive()) {
                    noMoreContainer.setVisibility(View.GONE);
                    series.add(serie);
                    Tools.sortWatchList(series);
                    adapter.notifyDataSetChanged();
                    headerAnimator.start();
                }
            }
        }

    }
}
