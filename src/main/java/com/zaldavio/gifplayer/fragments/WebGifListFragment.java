/*
 * Lists GIFs fetched from one GifWebsite in a grid whose last cell is a footer showing either a
 * loading row or a load-more row. setSite stores the site and starts a background load. Every
 * fetch, search or load-more ends in setGifsFromBackground on the UI thread, which replaces the
 * list and clears the loading flag. The loading flag, the gif list and the last query are shared
 * by the click handler, the search listeners and these callbacks. The flag gates load-more clicks
 * so a second request isn't sent while the footer shows loading.
 */
package com.zaldavio.gifplayer.fragments;

import android.app.Fragment;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SearchView;

import com.android.easytracker.Analytics;
import com.zaldavio.gifplayer.AnalyticsConstants;
import com.zaldavio.gifplayer.GifPlayerActivity;
import com.zaldavio.gifplayer.R;
import com.zaldavio.gifplayer.model.Gif;
import com.zaldavio.gifplayer.model.GifListAdapter;
import com.zaldavio.gifplayer.model.sites.GifWebsite;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_gif_list)
@OptionsMenu(R.menu.web_gif_list)
public class WebGifListFragment extends Fragment {
    private GifWebsite gifWebsite;
    private GifListAdapter adapter;
    private ArrayList<Gif> gifs = new ArrayList<Gif>();
    /**
     * Starts true because setSite begins a load before the views exist, so the first footer shown
     * is the loading row.
     */
    private boolean loading = true;
    private String queryString = "";
    private LinearLayout loadMoreFooter, loadingFooter;

    @ViewById
    GridView grid;

    @AfterViews
    void init() {
        if (gifWebsite != null) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Footers are inflated without a parent because the adapter returns them as whole item
            // views.
            loadingFooter = (LinearLayout) inflater.inflate(R.layout.loading, null);
            loadMoreFooter = (LinearLayout) inflater.inflate(R.layout.load_more, null);

            adapter = new GifListAdapter(getActivity(), gifs);
            adapter.setCaboose(loading ? loadingFooter : loadMoreFooter);
            grid.setAdapter(adapter);

            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // With the footer set, the adapter has one more cell than the list, so index
                    // gifs.size() is the footer; with 5 GIFs, position 5 is the footer.
                    if(position == gifs.size()) {
                        if(!loading) {
                            Analytics.trackEvent(AnalyticsConstants.CATEGORY_LISTVIEW, AnalyticsConstants.ACTION_CLICK, "Load more GIFs",  0);
                            loadMoreGifs();
                            // The result is posted to the UI thread, so it can't run before this
                            // handler returns; setting the flag after starting the request still
                            // comes first.
                            setLoading(true);
                        }
                    } else {
                        Gif gif = gifs.get(position);
                        GifPlayerActivity.viewGif(getActivity(), gif, gifWebsite.getName());
                    }
                }
            });

            getActivity().setTitle(gifWebsite.getName());
            getActivity().getActionBar().setSubtitle(null);
        }
        else {
            // No site set, so close the fragment.
            getActivity().getFragmentManager().popBackStackImmediate();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackView(getClass().getSimpleName() + " - " + gifWebsite.getName());
    }

    public void setGifs(ArrayList<Gif> gifs) {
        this.gifs = gifs;
        if(adapter != null)
            adapter.setGifs(gifs);
    }

    public void setSite(GifWebsite gifWebsite) {
        this.gifWebsite = gifWebsite;
        loadGifs();
    }

    /**
     * Runs on a background thread, and the site call's result goes to the UI-thread setter, so
     * views are touched only there.
     */
    @Background
    void loadGifs() {
        setGifsFromBackground(gifWebsite.load());
    }

    @Background
    void search(String searchString) {
        setGifsFromBackground(gifWebsite.search(searchString));
    }

    @Background
    void loadMoreGifs() {
        setGifsFromBackground(gifWebsite.loadMore());
    }

    /**
     * Posted to the UI thread; replaces the whole list with the returned one and switches the
     * footer back to load-more.
     */
    @UiThread
    void setGifsFromBackground(ArrayList<Gif> gifs) {
        setGifs(gifs);

        // The fragment may be detached by the time a load ends.
        if(getActivity() != null)
            getActivity().setProgressBarVisibility(false);
        setLoading(false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The search item is hidden for sites without search, and the listeners are attached again
        // each time the menu is prepared.
        menu.findItem(R.id.search).setVisible(gifWebsite.hasSearch());

        if(gifWebsite.hasSearch()) {
            final MenuItem search = menu.findItem(R.id.search);
            final SearchView searchView = (SearchView)search.getActionView();
            search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    // Restores the last submitted query so reopening search shows it.
                    searchView.setQuery(queryString, false);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    // Collapsing with an empty box drops the query and reloads the site's default
                    // list; a non-empty box keeps the current results.
                    if(searchView.getQuery().toString().equals("")) {
                        queryString = "";

                        setLoading(true);
                        gifs = new ArrayList<Gif>();
                        loadGifs();
                        getActivity().getActionBar().setSubtitle(null);
                    }
                    return true;
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    // The search runs in the background while the list is cleared and the footer
                    // shows loading until the result posts.
                    search(searchView.getQuery().toString());
                    setGifs(new ArrayList<Gif>());
                    setLoading(true);
                    searchView.onActionViewCollapsed();
                    getActivity().getActionBar().setSubtitle(s);
                    queryString = s;
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // Returning false keeps the default handling, so typing alone starts no
                    // search.
                    return false;
                }
            });
        }
        super.onPrepareOptionsMenu(menu);
    }

    private void setLoading(boolean loading) {
        // Setting a new footer alone doesn't redraw the grid, so the adapter is notified after the
        // swap.
        this.loading = loading;
        if(grid != null)
            adapter.setCaboose(loading ? loadingFooter : loadMoreFooter);
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        grid.setNumColumns(getResources().getInteger(R.integer.web_columns));
    }
}
