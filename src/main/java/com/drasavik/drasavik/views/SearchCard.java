/*
 * A card showing a title, up to four search results and a see-all button, set up from XML
 * attributes. init inflates the layout, makes the card the click listener of all four
 * SearchSerieView slots, and reads cardTitle, nbSerie, seeAllText and startIcon. setSeries then
 * places results into the slots that nbSerie leaves visible. Clicks on a slot and on the button
 * are passed on to the SearchCardListener, if one is set.
 */
package com.drasavik.drasavik.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drasavik.drasavik.R;
import com.drasavik.drasavik.tmdb.models.SearchResponse;

import java.util.List;

public class SearchCard extends CardView implements SearchSerieView.SearchViewClickListener{
    public interface SearchCardListener{
        void onSerieClick(SearchResponse.SearchResult serie);
        void onSeeAllClick();
    }

    private SearchCardListener mListener = null;

    public SearchCardListener getSearchCardListener() {
        return mListener;
    }

    public void setSearchCardListener(SearchCardListener listener) {
        this.mListener = listener;
    }

    private TextView titleView;
    private SearchSerieView serie1;
    private SearchSerieView serie2;
    private SearchSerieView serie3;
    private SearchSerieView serie4;
    private Button seeAllBtn;

    /**
     * How many slots to show: 4 unless the nbSerie attribute says otherwise.
     */
    private int nbSerie = 4;

    public SearchCard(Context context) {
        super(context);
        init(null);
    }

    public SearchCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SearchCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }



    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.search_card, this);

        titleView = (TextView) findViewById(R.id.searchCardTitle);
        serie1 = (SearchSerieView) findViewById(R.id.scFirst);
        serie1.setListener(this);
        serie2 = (SearchSerieView) findViewById(R.id.scSecond);
        serie2.setListener(this);
        serie3 = (SearchSerieView) findViewById(R.id.scThird);
        serie3.setListener(this);
        serie4 = (SearchSerieView) findViewById(R.id.scFourth);
        serie4.setListener(this);
        seeAllBtn = (Button) findViewById(R.id.scSeeAll);

        // Everything below, including the see-all click handler, is set up only when attrs is
        // given.
        if(attrs!=null) {
            TypedArray attrsArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.SearchCard, 0, 0);

            titleView.setText(attrsArray.getString(R.styleable.SearchCard_cardTitle));
            nbSerie = attrsArray.getInt(R.styleable.SearchCard_nbSerie, 4);
            // Below 4 the second slot is hidden, and below 3 the fourth as well: 3 leaves slots
            // one, three and four, and 2 leaves slots one and three.
            if(nbSerie<4) {
                serie2.setVisibility(View.GONE);
                if(nbSerie<3) {
                    serie4.setVisibility(View.GONE);
                }
            }
            seeAllBtn.setText(attrsArray.getString(R.styleable.SearchCard_seeAllText));
            // The start icon comes from the attributes, and the right arrow is always added as the
            // end drawable.
            seeAllBtn.setCompoundDrawablesWithIntrinsicBounds(attrsArray.getDrawable(R.styleable.SearchCard_startIcon), null, getResources().getDrawable(R.drawable.right_arrow), null);
            // recycle() hands the TypedArray back, so nothing may read attrsArray after this.
            attrsArray.recycle();
            seeAllBtn.setOnClickListener(btnListener);
            setupView();
        }

    }

    private OnClickListener btnListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mListener!=null) {
                mListener.onSeeAllClick();
            }
        }
    };

    private List<SearchResponse.SearchResult> series;
    private void setupView() {
        // Does nothing until setSeries has given a list. Results go to the visible slots in order:
        // with nbSerie below 4, results two and three go to slots three and four, skipping hidden
        // slot two. Results past the last used slot, and slots past the list's end, are left
        // untouched.
        if(series!=null &&serie1!=null && serie2!=null && serie3!=null && serie4!=null) {
            if(series.size()>0) {
                serie1.setSerie(series.get(0));
            }
            if(series.size()>1) {
                if(nbSerie<4){
                    serie3.setSerie(series.get(1));
                } else {
                    serie2.setSerie(series.get(1));
                }
            }
            if(series.size()>2) {
                if(nbSerie<4) {
                    serie4.setSerie(series.get(2));
                } else {
                    serie3.setSerie(series.get(2));
                }
            }
            if(series.size()>3 && nbSerie>=4) {
                serie4.setSerie(series.get(3));
            }
        }
    }

    public void setSeries(List<SearchResponse.SearchResult> series) {
        this.series = series;
        setupView();
    }

    public List<SearchResponse.SearchResult> getSeries() {
        return series;
    }

    @Override
    public void onClick(SearchResponse.SearchResult serie) {
        if(mListener!=null) {
            mListener.onSerieClick(serie);
        }
    }
}
