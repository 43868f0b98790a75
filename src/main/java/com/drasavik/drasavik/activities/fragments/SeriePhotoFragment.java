/*
 * Shows a grid of a series' pictures: its default fanart first, then its stored banners. Tapping
 * one opens PhotoActivity at that position. newInstance stores the series id in the arguments.
 * onCreateView binds the grid through ButterKnife, loads the series and its banners, puts a Banner
 * built from the fanart in front, and gives the list to PhotoAdapter. The host must be a
 * SerieActivity, to which the fragment reports itself as the PHOTO page on attach, and
 * onDestroyView releases the binding.
 */
package com.drasavik.drasavik.activities.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.drasavik.drasavik.R;
import com.drasavik.drasavik.Tools;
import com.drasavik.drasavik.activities.PhotoActivity;
import com.drasavik.drasavik.activities.SerieActivity;
import com.drasavik.drasavik.model.db.Banner;
import com.drasavik.drasavik.model.db.Serie;
import com.drasavik.drasavik.model.db.TmdbConfig;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class SeriePhotoFragment extends DrasaVikFragment {
    private static final String TAG = SeriePhotoFragment.class.getName();

    private static final String ARG_SERIE = "serie";
    /**
     * ButterKnife.bind fills this field in onCreateView, and unbind sets it to null in
     * onDestroyView. It must not be private, because the binding class assigns it directly.
     */
    @BindView(R.id.photoGridView)
    public RecyclerView gridView;
    /**
     * The boxed id read from the arguments; each tap also passes it to PhotoActivity.
     */
    private Long serieId;
    private Unbinder unbinder;

    public static SeriePhotoFragment newInstance(Long serieId) {
        SeriePhotoFragment fragment = new SeriePhotoFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_SERIE, serieId);
        fragment.setArguments(args);
        return fragment;
    }

    public SeriePhotoFragment() {
        super("Serie~Photo");
    }



    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_serie_photo, container, false);
        unbinder = ButterKnife.bind(this, view);
        gridView.setLayoutManager(new GridLayoutManager(getActivity(), getActivity().getResources().getInteger(R.integer.grid_columns)));
        gridView.setHasFixedSize(true);
        if (getArguments() != null) {
            // 0 means "no series". A missing argument (which defaults to 0) and an explicit 0 both
            // skip loading, and the grid is left without an adapter.
            serieId = getArguments().getLong(ARG_SERIE, 0L);
            if (serieId != 0L) {
                try {
                    Serie serie = helper.getSerieDAO().get(serieId);
                    List<Banner> banners = helper.getBannerDAO().getBySerie(serieId);
                    // Adjust fanart
                    Banner banner = new Banner();
                    banner.setSerieId(serie.getId());
                    banner.setBannerId(0L);
                    TmdbConfig config = getConfig();
                    if (config != null) {
                        // Three paths are built from the same fanart with different backdrop-size
                        // indices, feeding the adapter's fallback through thumbnail, vignette and
                        // banner.
                        banner.setBannerPath(Tools.getTmdbPath(config, config.getBackdropSizes(), -1, serie.getDefaultFanart()));
                        banner.setPath(serie.getDefaultFanart());
                        banner.setThumbnailPath(Tools.getTmdbPath(config, config.getBackdropSizes(), -2, serie.getDefaultFanart()));
                        banner.setVignettePath(Tools.getTmdbPath(config, config.getBackdropSizes(), -3, serie.getDefaultFanart()));
                    }
                    // Inserting at index 0 puts the fanart first and shifts every stored banner by
                    // one. The position sent to PhotoActivity counts this entry.
                    banners.add(0, banner);

                    PhotoAdapter adapter = new PhotoAdapter(getActivity(), banners);
                    gridView.setAdapter(adapter);
                } catch (Exception e) {
                    error(TAG, "can't retrieve serie ; " + serieId, e);
                }
            }
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast assumes a SerieActivity host; any other activity throws a ClassCastException
        // during attach.
        super.onAttach(activity);
        ((SerieActivity) activity).updateCurrentFragment(SerieActivity.SerieFragment.PHOTO, this);
    }


    @Override
    public void onDestroyView() {
        // Unbinding clears gridView before super runs. A second unbind throws, so it must run only
        // once per bind.
        unbinder.unbind();
        super.onDestroyView();
    }

    private class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.BannerHolder> {

        private final Context context;
        private final List<Banner> banners;

        public PhotoAdapter(final Context context, final List<Banner> banners) {
            this.context = context;
            this.banners = banners;
        }

        @Override
        public int getItemCount() {
            return banners.size();
        }

        public class BannerHolder extends RecyclerView.ViewHolder {
            public final ImageView img;

            public BannerHolder(final View itemView) {
                super(itemView);
                this.img = (ImageView) itemView.findViewById(R.id.psaImage);
                this.img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), PhotoActivity.class);
                        intent.putExtra("serieId", serieId);
                        // getAdapterPosition is read at click time, so it gives the holder's
                        // current position, not its position at creation.
                        intent.putExtra("currentIdx", getAdapterPosition());
                        startActivity(intent);
                    }
                });
            }
        }

        @Override
        public void onBindViewHolder(BannerHolder holder, int position) {
            // Shows the placeholder, then loads the first non-null of the thumbnail, vignette and
            // banner paths; for example, a banner with only a vignette path shows the vignette.
            holder.img.setImageResource(R.drawable.grey_rect);
            Banner b = banners.get(position);
            if (b.getThumbnailPath() != null) {
                ImageLoader.getInstance().displayImage(b.getThumbnailPath(), holder.img);
            } else if (b.getVignettePath() != null) {
                ImageLoader.getInstance().displayImage(b.getVignettePath(), holder.img);
            } else {
                ImageLoader.getInstance().displayImage(b.getBannerPath(), holder.img);
            }
        }

        @Override
        public BannerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.photo_serie_adapter, parent, false);
            return new BannerHolder(v);
        }
    }
}
