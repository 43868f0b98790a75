/*
 * Shows upcoming episodes in a list grouped by CalendarItem type, one separator row per group
 * followed by that group's episode rows. onCreateView builds the views and calls
 * SerieService.getComming. The list only gets data when a COMMING CalendarEvent reaches
 * onEventMainThread, which the base class delivers because onStart subscribes to the EventBus.
 * Binding an episode row loads its series through the base helper to fill the poster, title and
 * subtitle, and shows either today's air time or the days left. Tapping the background or the
 * close button removes the fragment, and while attached it is reachable as
 * HomeActivity.calendarFragment.
 */
package com.drasavik.drasavik.activities.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasavik.drasavik.R;
import com.drasavik.drasavik.Tools;
import com.drasavik.drasavik.activities.EpisodeActivity;
import com.drasavik.drasavik.activities.HomeActivity;
import com.drasavik.drasavik.activities.SerieActivity;
import com.drasavik.drasavik.events.CalendarEvent;
import com.drasavik.drasavik.model.CalendarItem;
import com.drasavik.drasavik.model.db.DatabaseHelper;
import com.drasavik.drasavik.model.db.Episode;
import com.drasavik.drasavik.model.db.Serie;
import com.drasavik.drasavik.services.SerieService;
import com.drasavik.drasavik.utils.RecyclerPauseScollListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CalendarFragment extends DrasaVikFragment {
    /**
     * Has no adapter until the first COMMING event arrives, so it shows nothing before then.
     */
    private RecyclerView list;
    private ImageButton closeBtn;

    /**
     * Arguments are an empty Bundle; nothing is read back from them.
     */
    public static CalendarFragment newInstance() {
        CalendarFragment fragment = new CalendarFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public CalendarFragment() {
        // The base class passes this screen name to Anal.trackScreen on every start.
        super("Home~Calendar");
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View res = inflater.inflate(R.layout.fragment_calendar, container, false);

        View bg = res.findViewById(R.id.fcBackground);
        // The background and the close button share the same behaviour: both remove this fragment.
        bg.setOnClickListener(new BgClickListener(this));

        closeBtn = (ImageButton) res.findViewById(R.id.calCloseBtn);
        closeBtn.setOnClickListener(new BgClickListener(this));

        list = (RecyclerView) res.findViewById(R.id.fcCalendarList);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.addOnScrollListener(new RecyclerPauseScollListener(ImageLoader.getInstance(), true, true));

        // The list is not filled here; it is filled later in onEventMainThread.
        SerieService.getComming(getActivity());
        DatabaseHelper helper = DatabaseHelper.getHelper(getActivity());
        helper.close();

        return res;
    }

    @Override
    public void onStart() {
        // Passing true makes the base register on the EventBus and unregister in onStop. Without
        // it, onEventMainThread never runs and the list stays empty.
        super.onStart(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Only a HomeActivity host keeps a reference to this fragment; onDetach clears it again.
        if(activity instanceof HomeActivity) {
            HomeActivity ha = (HomeActivity) activity;
            ha.calendarFragment = this;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if(getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).calendarFragment = null;
        }
    }


    /**
     * Runs on the main thread because it replaces the RecyclerView adapter. Events come only
     * between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CalendarEvent event) {
        CalendarEvent.CalendarEventType type = (CalendarEvent.CalendarEventType) event.getType();
        // Other event types are ignored.
        switch (type) {
            case COMMING:
                // Each event builds a new adapter over the event's items instead of updating the
                // current one.
                CalendarAdapter adapter = new CalendarAdapter(getActivity(), event.getItems());
                list.setAdapter(adapter);
                break;
        }
    }

    /**
     * Flattens the list of CalendarItem groups into adapter positions. Each group first yields a
     * separator row and then one row per episode, so positions and getItemCount must follow the
     * same layout.
     */
    private class CalendarAdapter extends RecyclerView.Adapter<CalendarAdapter.CalendarViewHolder> {
        private Context context;
        private List<CalendarItem> items;
        /**
         * Short time format of the default locale, used only for episodes that air today.
         */
        private DateFormat dateFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);

        public CalendarAdapter(Context context, List<CalendarItem> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getItemCount() {
            int count = 0;

            // Each group takes one separator row plus its episodes
            for(CalendarItem item : items) {
                count += item.getEpisodes().size() + 1;
            }

            return count;
        }

        /**
         * Walks the groups, spending one position on each group's separator and then its episodes.
         * Example with groups of 2 and 3 episodes: position 0 is group 0's separator, 1 and 2 are
         * its episodes, and 3 is used up by group 0 (3 → 2 → 0) and then lands on group 1's
         * separator.
         */
        public RowItem getItem(int position) {
            for(CalendarItem ci : items) {
                if(--position < 0) {
                    return new RowItem(ci.getType());
                } else if (position < ci.getEpisodes().size()) {
                    return new RowItem(ci.getType(), ci.getEpisodes().get(position));
                } else {
                    position -= ci.getEpisodes().size();
                }
            }

            // Reached only for a position at or beyond getItemCount.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Ids equal positions, so they do not follow a row when the data changes.
            return position;
        }

        @Override
        public void onBindViewHolder(CalendarViewHolder viewHolder, int position) {
            RowItem item = getItem(position);
            // Stored so the click handler can open it. It is null for separator rows, so clicks on
            // them do nothing.
            viewHolder.episode = item.getEpisode();

            // The divider takes the group type's colour on both separator and episode rows.
            viewHolder.divider.setBackgroundResource(item.getType().getColor());

            // Holders are reused between separator and episode rows, so every optional view is
            // hidden first and only the needed ones are shown again.
            viewHolder.posterView.setVisibility(View.GONE);
            viewHolder.container.setVisibility(View.GONE);
            viewHolder.dateText.setVisibility(View.GONE);
            viewHolder.sepText.setVisibility(View.GONE);

            if(item.getEpisode() == null) {
                // Only separator
                viewHolder.sepText.setVisibility(View.VISIBLE);
                viewHolder.sepText.setText(getString(item.getType().getLabel()));
            }
            else {
                // Poster & episode
                viewHolder.posterView.setVisibility(View.VISIBLE);
                viewHolder.container.setVisibility(View.VISIBLE);
                Episode episode = item.getEpisode();

                // Uses the helper opened in DrasaVikFragment.onCreate, so binding requires the
                // fragment to be created.
                Serie serie = helper.getSerieDAO().get(episode.getSerieId());
                // The poster URL is built from the stored configuration and the series' default
                // poster.
                String url = Tools.getPosterPath(getConfig(), serie.getDefaultPoster());

                // The grey placeholder is set before the async load, so a reused holder does not
                // keep showing the previous series' poster.
                viewHolder.posterView.setImageResource(R.drawable.grey_rect);
                ImageLoader.getInstance().displayImage(url, viewHolder.posterView);

                viewHolder.titleText.setText(serie.getName());

                String subtitle = Tools.getEpisodeFullName(context, episode);
                // The episode name, when present, is appended after the full name with a space
                // between them.
                if(episode.getName() != null) {
                    subtitle += " " + episode.getName();
                }
                viewHolder.subtitleText.setText(subtitle);

                // If the episode has no air date, the date stays hidden.
                if(episode.getFirstAired() != null) {
                    viewHolder.dateText.setVisibility(View.VISIBLE);
                    Calendar now = new GregorianCalendar();
                    Calendar epCal = new GregorianCalendar();
                    epCal.setTime(episode.getFirstAired());

                    // Counts as today only when both the year and the day of year match. The same
                    // day-of-year number in another year falls through to the day count.
                    if(epCal.get(Calendar.YEAR) == now.get(Calendar.YEAR) && epCal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
                        viewHolder.dateText.setText(dateFormat.format(epCal.getTime()));
                    }
                    else {
                        // Otherwise, count whole days ahead, taking each year's own length.
                        // Example: today is day 360 of a 365-day year and the episode airs on day
                        // 10 of next year, so 365 + 10 - 360 = 15.
                        long day = Tools.getDayDiff(now, epCal);
                        // The day count is formatted into the day_rest string.
                        viewHolder.dateText.setText(getString(R.string.day_rest, day));
                    }
                }
            }
        }

        @Override
        public CalendarViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.calendar_episode_adapter, viewGroup, false);

            return new CalendarViewHolder(v);
        }

        private class RowItem {
            private CalendarItem.Type type;
            private Episode episode;

            public RowItem(CalendarItem.Type type) {
                this(type, null);
            }

            public RowItem(CalendarItem.Type type, Episode episode) {
                this.type = type;
                this.episode = episode;
            }

            public CalendarItem.Type getType() {
                return type;
            }

            public Episode getEpisode() {
                return episode;
            }
        }

        /**
         * One layout serves both row kinds; onBindViewHolder chooses which of its views are
         * visible.
         */
        public class CalendarViewHolder extends RecyclerView.ViewHolder {
            public TextView sepText, titleText, subtitleText, dateText;
            public ImageView posterView;
            public Episode episode;
            public View divider;
            public View container;

            public CalendarViewHolder(View itemView) {
                super(itemView);

                posterView = (ImageView) itemView.findViewById(R.id.ceaPosterView);
                titleText = (TextView) itemView.findViewById(R.id.ceaTitleView);
                subtitleText = (TextView) itemView.findViewById(R.id.ceaSubtitleView);
                dateText = (TextView) itemView.findViewById(R.id.ceaDateText);
                sepText = (TextView) itemView.findViewById(R.id.ceaTitleSep);
                container = itemView.findViewById(R.id.ceaTextContainer);
                divider = itemView.findViewById(R.id.ceaDivider);

                itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // episode is null on separator rows, so only episode rows react to taps.
                        if(episode != null) {
                            // Starts the series screen first and then the episode screen, both
                            // from one tap.
                            Intent intent = new Intent(getActivity(), SerieActivity.class);
                            intent.putExtra("serieId", episode.getSerieId());
                            startActivity(intent);

                            intent = new Intent(getActivity(), EpisodeActivity.class);
                            intent.putExtra("episodeId", episode.getId());
                            startActivity(intent);
                        }
                    }
                });
            }

        }

    }

    /**
     * Removes the given fragment with the home enter/exit animations when clicked.
     */
    private class BgClickListener implements View.OnClickListener {
        private final Fragment target;

        public BgClickListener(Fragment target) {
            this.target = target;
        }

        @Override
        public void onClick(View v) {
            // Uses the enclosing fragment's FragmentManager. commit schedules the removal rather
            // than running it immediately.
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.animator.home_enter, R.animator.home_exit);
            fragmentTransaction.remove(target);
            fragmentTransaction.commit();
        }
    }

}
