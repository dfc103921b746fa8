/*
 * Shows GIFs from a media cursor handed in from outside, in a grid grouped under sticky folder
 * headers, and opens a web site list from the menu. setCursor may arrive before or after the views
 * are injected. It stores the cursor, and init builds the adapter from whatever cursor is stored,
 * so either order ends with the adapter on the latest cursor. The empty view is toggled from the
 * cursor's row count both when a cursor arrives and once the views are ready.
 */
package com.zaldavio.gifplayer.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.zaldavio.gifplayer.GifListActivity_;
import com.zaldavio.gifplayer.GifPlayerActivity;
import com.zaldavio.gifplayer.R;
import com.zaldavio.gifplayer.model.Gif;
import com.zaldavio.gifplayer.model.GifAdapter;
import com.zaldavio.gifplayer.model.sites.GifBinSite;
import com.zaldavio.gifplayer.model.sites.GifWebsite;
import com.zaldavio.gifplayer.model.sites.SenorGifSite;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_gif_grid)
@OptionsMenu(R.menu.gif_grid)
public class GifGridFragment extends AnalyticsTrackedFragment {

    /**
     * Before injection the adapter is still null, so only the field is set, and init picks the
     * cursor up later.
     */
    public void setCursor(Cursor c) {
        mCursor = c;
        setEmptyViewVisibility();
        if (gifAdapter != null)
            gifAdapter.swapCursor(c);
    }

    /**
     * Needs both the view and a cursor; until both exist the visibility stays as laid out. Zero
     * rows shows the empty view, and one or more hides it.
     */
    private void setEmptyViewVisibility() {
        if (emptyView != null && mCursor != null) {

            if (mCursor.getCount() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The column count comes from a resource, so re-reading it after a rotation picks the
        // value for the new configuration.
        gridView.setNumColumns(getResources().getInteger(R.integer.columns));
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionbar = getActivity().getActionBar();
        actionbar.setHomeButtonEnabled(false);
        actionbar.setDisplayHomeAsUpEnabled(false);
    }

    @ViewById
    StickyGridHeadersGridView gridView;

    @ViewById
    RelativeLayout emptyView;

    private GifAdapter gifAdapter;
    private Cursor mCursor;

    @AfterViews
    void init() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Each grid item's tag must hold its Gif; null is passed where web lists pass the
                // site name.
                GifPlayerActivity.viewGif(getActivity(), (Gif)view.getTag(), null);
            }
        });

        gifAdapter = new GifAdapter(getActivity(), mCursor);
        gridView.setAdapter(gifAdapter);

        Activity activity = getActivity();
        activity.setProgressBarVisibility(false);
        activity.setTitle(R.string.app_name);
        activity.getActionBar().setSubtitle(null);

        setEmptyViewVisibility();
    }

    @OptionsItem(R.id.freegifbin)
    void gifBinSelected() {
        openSite(new GifBinSite());
    }

    @OptionsItem(R.id.sengogifs)
    void senorGifSelected() {
        openSite(new SenorGifSite());
    }

    private void openSite(GifWebsite gifWebsite) {
        // The site is set on the generated subclass before it is attached, which starts loading in
        // the background; the swap is committed first, so the fragment is attached before the
        // load's result is posted.
        WebGifListFragment webGifListFragment = new WebGifListFragment_();
        ((GifListActivity_)getActivity()).swapFragments(webGifListFragment);
        webGifListFragment.setSite(gifWebsite);
    }
}
