/*
 * A tile for one search result. It inflates an image, a name and a button, fills the first two
 * from the bound SearchResult, and reports button clicks with that result to a
 * SearchViewClickListener. setSerie is the entry point; until it is called the tile keeps its
 * layout's defaults.
 */
package com.drasavik.drasavik.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasavik.drasavik.R;
import com.drasavik.drasavik.tmdb.models.SearchResponse;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SearchSerieView extends FrameLayout{
    private SearchViewClickListener listener;

    public SearchViewClickListener getListener() {
        return listener;
    }

    public void setListener(SearchViewClickListener listener) {
        this.listener = listener;
    }

    /**
     * Hands over the result bound at click time, which is null if setSerie was never called; with
     * no listener set, the click is dropped.
     */
    private OnClickListener btnClickHandler = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(listener!=null) {
                listener.onClick(serie);
            }
        }
    };

    public interface SearchViewClickListener{
        void onClick(SearchResponse.SearchResult serie);
    }

    private ImageView imageView;
    private TextView nameView;
    private Button selectBtn;

    private SearchResponse.SearchResult serie;

    public SearchSerieView(Context context) {
        super(context);
        init(null);
    }

    public SearchSerieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SearchSerieView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SearchSerieView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.search_serie_view, this);
        imageView = (ImageView) findViewById(R.id.ssvImage);
        nameView = (TextView) findViewById(R.id.ssvName);
        selectBtn = (Button) findViewById(R.id.ssvBtn);
        selectBtn.setOnClickListener(btnClickHandler);
        // serie is still null at this point, so this call changes nothing.
        setupView();
    }

    public void setSerie(SearchResponse.SearchResult serie) {
        this.serie = serie;
        setupView();
    }
    public SearchResponse.SearchResult getSerie() { return serie; }

    private void setupView() {
        // Needs both views and a result. The name is set and ImageLoader loads the backdrop path
        // into imageView, so calling setSerie again replaces both name and image.
        if(nameView!=null && imageView!=null && serie!=null) {
            nameView.setText(serie.getName());
            ImageLoader.getInstance().displayImage(serie.getBackdrop_path(), imageView);
        }
    }
}
