/*
 * Holds one episode list together with a Type. The list is stored as given, with no copy. Each
 * Type supplies two Android resource ids, a string for the label and a colour, which the display
 * code resolves through Resources.
 */
package com.drasavik.drasavik.model;

import com.drasavik.drasavik.R;
import com.drasavik.drasavik.model.db.Episode;

import java.util.List;

/**
 * One section of the list of coming episodes: the episodes that fall in one period.
 */
public class CalendarItem {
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

    public enum Type {
        ANNOUNCED(R.string.cal_announced, R.color.cal_announced),
        TODAY(R.string.cal_today, R.color.cal_today),
        WEEK(R.string.cal_week, R.color.cal_week),
        NEXT_WEEK(R.string.cal_next_week, R.color.cal_next_week),
        SOON(R.string.cal_soon, R.color.cal_soon);

        /**
         * Both fields are resource ids rather than ARGB or text; resolve them with getString or
         * getColor.
         */
        private int color;
        private int label;

        /**
         * Arguments come in label-then-colour order, matching the constants above, even though the
         * fields are declared colour first.
         */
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
}
