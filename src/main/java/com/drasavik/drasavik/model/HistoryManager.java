/*
 * Groups watched episodes read from a database cursor into dated sections for a history list,
 * loading them a page at a time. The constructor loads the first page, and each later fetch call
 * reads up to ten more rows from the same cursor, so the cursor position is state carried between
 * calls. Each episode is sorted into a Type by its watch date. Consecutive episodes of the same
 * Type join the current HistoryItem, and a change of Type starts a new item appended to items.
 * isLast reports when the cursor has run out.
 */
package com.drasavik.drasavik.model;

import android.content.Context;
import android.database.Cursor;

import com.drasavik.drasavik.R;
import com.drasavik.drasavik.Tools;
import com.drasavik.drasavik.model.db.DatabaseHelper;
import com.drasavik.drasavik.model.db.Episode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class HistoryManager {
    /**
     * Sections in cursor order; the list grows across fetch calls and getItems returns it
     * directly.
     */
    private List<HistoryItem> items;
    /**
     * Becomes true once a fetch reaches the end of the cursor. If a page ends exactly on the last
     * row, it stays false until the next fetch reads nothing.
     */
    private boolean last = false;
    private Cursor c;
    /**
     * Section currently receiving episodes. It is kept between fetch calls, so a page that
     * continues the same Type extends the previous page's last section instead of opening another
     * one.
     */
    private HistoryItem currentItem = null;
    private Date previousDate = null;

    public HistoryManager(Cursor c, Context context) {
        this.c = c;
        items = new ArrayList<>();

        fetch(context);
    }

    /**
     * Returns the number of list entries added, counting one per new section header and one per
     * episode. For example, three episodes all watched today on the first call return 4.
     */
    public int fetch(Context context) {
        int count = 0;
        Calendar now = new GregorianCalendar();
        // Weeks are counted in days back from today, so they hold across a year change.
        int weekDay = Tools.getDayOfWeekIndex(now);

        for (int i = 0; i < 10; i++) {
            if (!c.moveToNext()) {
                last = true;
                break;
            }

            Episode e = DatabaseHelper.getHelper(context).getEpisodeDAO().get(c);
            // Episodes with no watch date go into the AGO section.
            if (e.getWatchDate() == null) {
                if (currentItem == null || currentItem.getType() != Type.AGO) {
                    createCurrentItem(context.getString(Type.AGO.getLabel()), Type.AGO);
                    count++;
                }
            } else {
                Calendar cal = new GregorianCalendar();
                cal.setTime(e.getWatchDate());
                // The checks below run in order and the first match wins: same calendar day, then
                // within weekDay days, then within weekDay + 7, then same month, otherwise AGO.
                // With weekDay 3, an episode watched 5 days ago fails the week test (5 > 3) but
                // passes 5 ≤ 10, so it lands in LAST_WEEK even when it falls in the current month.
                int daysAgo = Tools.getDayDiff(cal, now);
                if (cal.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                        cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
                    if (currentItem == null || currentItem.getType() != Type.TODAY) {
                        createCurrentItem(context.getString(Type.TODAY.getLabel()), Type.TODAY);
                        count++;
                    }
                } else if (daysAgo <= weekDay) {
                    if (currentItem == null || currentItem.getType() != Type.WEEK) {
                        createCurrentItem(context.getString(Type.WEEK.getLabel()), Type.WEEK);
                        count++;
                    }
                } else if (daysAgo <= weekDay + 7) {
                    if (currentItem == null || currentItem.getType() != Type.LAST_WEEK) {
                        createCurrentItem(context.getString(Type.LAST_WEEK.getLabel()), Type.LAST_WEEK);
                        count++;
                    }
                } else if (cal.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                        cal.get(Calendar.MONTH) == now.get(Calendar.MONTH)) {
                    if (currentItem == null || currentItem.getType() != Type.MONTH) {
                        createCurrentItem(context.getString(Type.MONTH.getLabel()), Type.MONTH);
                        count++;
                    }
                } else {
                    if (currentItem == null || currentItem.getType() != Type.AGO) {
                        createCurrentItem(context.getString(Type.AGO.getLabel()), Type.AGO);
                        count++;
                    }
                }
            }

            // currentItem cannot be null here, because every branch above either kept a matching
            // section or created one.
            currentItem.episodes.add(e);
            count++;
        }
        return count;
    }

    /**
     * Starts a new section, appends it to items and makes it the target for the episodes that
     * follow.
     */
    private void createCurrentItem(String label, Type type) {
        currentItem = new HistoryItem();
        currentItem.setType(type);
        currentItem.setEpisodes(new ArrayList<Episode>());
        items.add(currentItem);
    }

    public List<HistoryItem> getItems() {
        return items;
    }

    public boolean isLast() {
        return last;
    }

    /**
     * Section kinds. Each holds an Android string resource id for its heading and a color resource
     * id, not the text or color itself.
     */
    public enum Type {
        TODAY(R.string.cal_today, R.color.cal_today),
        WEEK(R.string.cal_week, R.color.cal_week),
        LAST_WEEK(R.string.cal_last_week, R.color.cal_next_week),
        MONTH(R.string.cal_month, R.color.cal_soon),
        AGO(R.string.cal_ago, R.color.cal_announced);

        private int color;
        private int label;

        Type(int label, int color) {
            this.label = label;
            this.color = color;
        }

        public int getLabel() {
            return label;
        }

        public int getColor() {
            return color;
        }
    }

    /**
     * One section: its Type and its episodes in cursor order. As a non-static inner class, each
     * instance is tied to a HistoryManager.
     */
    public class HistoryItem {
        private List<Episode> episodes;
        private Type type;

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public List<Episode> getEpisodes() {
            return episodes;
        }

        public void setEpisodes(List<Episode> episodes) {
            this.episodes = episodes;
        }
    }
}
