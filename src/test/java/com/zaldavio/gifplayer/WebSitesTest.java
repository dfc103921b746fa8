package com.zaldavio.gifplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zaldavio.gifplayer.model.Gif;
import com.zaldavio.gifplayer.model.GifListAdapter;
import com.zaldavio.gifplayer.model.sites.GifBinSite;
import com.zaldavio.gifplayer.model.sites.GifWebsite;
import com.zaldavio.gifplayer.model.sites.SenorGifSite;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.GifSiteServer;

public class WebSitesTest extends AppTestCase {
    private HttpServer server;
    private String address;

    @Before
    public void startSites() throws Exception {
        server = GifSiteServer.start(0, new File("stubs/gifs"));
        address = "http://localhost:" + server.getAddress().getPort() + "/";
        System.setProperty("gifplayer.gifbin.url", address);
        System.setProperty("gifplayer.senorgif.url", address);
    }

    @After
    public void stopSites() {
        server.stop(0);
    }

    private static List<String> titles(GridView grid) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i) instanceof Gif) {
                titles.add(((Gif) grid.getAdapter().getItem(i)).title);
            }
        }
        return titles;
    }

    @Test
    public void browsesSearchesAndPlaysTheSitesGifs() throws Exception {
        final GifListActivity activity = Robolectric.buildActivity(GifListActivity_.class).setup().get();
        await(() -> activity.findViewById(R.id.gridView) != null);
        shadowOf(activity).clickMenuItem(R.id.freegifbin);
        await(() -> activity.findViewById(R.id.grid) != null
                && titles((GridView) activity.findViewById(R.id.grid)).size() == 3);
        final GridView grid = (GridView) activity.findViewById(R.id.grid);
        assertEquals(List.of("Blue Triangle", "Cats & Dogs", "Green Square"), titles(grid));
        assertEquals("GIF Bin", activity.getTitle());
        final TextView firstTitle = (TextView) grid.getChildAt(0).findViewById(R.id.title);
        assertEquals("Blue Triangle", firstTitle.getText().toString());
        await(() -> ((View) firstTitle.getParent()).findViewById(R.id.thumbnail) != null
                && ((android.widget.ImageView) ((View) firstTitle.getParent()).findViewById(R.id.thumbnail)).getDrawable() != null);

        grid.performItemClick(null, 3, 0);
        await(() -> titles(grid).size() == 5);

        activity.invalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.search);
        assertTrue(search.isVisible());
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("circle", true);
        await(() -> titles(grid).size() == 2);
        assertEquals(List.of("Purple Circle", "Red Circle"), titles(grid));
        assertEquals("circle", activity.getActionBar().getSubtitle());
        search.collapseActionView();
        await(() -> titles(grid).size() == 3);
        assertNull(activity.getActionBar().getSubtitle());

        grid.performItemClick(null, 0, 0);
        Intent played;
        do {
            played = shadowOf(activity).getNextStartedActivity();
        } while (!played.getComponent().getClassName().equals(GifPlayerActivity_.class.getName()));
        assertEquals("GIF Bin", played.getStringExtra(GifPlayerActivity.EXTRA_SITE_TITLE));
        assertEquals(address + "gifs/Blue%20Triangle.gif", ((Gif) played.getSerializableExtra(GifPlayerActivity.EXTRA_GIF)).url);

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertNull(activity.findViewById(R.id.grid));
        assertNotNull(activity.findViewById(R.id.gridView));

        shadowOf(activity).clickMenuItem(R.id.sengogifs);
        await(() -> activity.findViewById(R.id.grid) != null
                && titles((GridView) activity.findViewById(R.id.grid)).size() == 3);
        assertEquals("Senor GIF", activity.getTitle());
        activity.invalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.search).isVisible());
    }

    @Test
    public void aLoadThatEndsAfterTheSiteIsClosedKeepsItsList() throws Exception {
        GifListActivity activity = Robolectric.buildActivity(GifListActivity_.class).setup().get();
        await(() -> activity.findViewById(R.id.gridView) != null);
        shadowOf(activity).clickMenuItem(R.id.freegifbin);
        activity.getFragmentManager().executePendingTransactions();
        final GridView grid = (GridView) activity.findViewById(R.id.grid);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        await(() -> titles(grid).size() == 3);
        assertNotNull(activity.findViewById(R.id.gridView));
    }

    @Test
    public void sitesParsePagesAndKeepTheirPagingAndSearchState() {
        GifWebsite site = new GifBinSite();
        List<Gif> first = site.load();
        assertEquals("Cats & Dogs", first.get(1).title);
        assertEquals(address + "gifs/Cats%20%26%20Dogs.gif", first.get(1).url);
        assertEquals(5, site.loadMore().size());

        // Paging goes on within a search, and load() leaves it.
        assertEquals(3, site.search("e").size());
        List<Gif> found = site.loadMore();
        assertEquals(4, found.size());
        for (Gif gif : found) {
            assertTrue(gif.title.toLowerCase().contains("e"));
        }
        assertEquals(List.of("Blue Triangle", "Cats & Dogs", "Green Square"),
                site.load().stream().map(gif -> gif.title).toList());
        assertTrue(site.hasSearch());
        assertFalse(new SenorGifSite().hasSearch());
    }

    @Test
    public void anUnreachableSiteKeepsItsListAsItWas() {
        GifWebsite site = new SenorGifSite();
        assertEquals(3, site.load().size());
        server.stop(0);
        assertEquals(3, site.loadMore().size());
    }

    @Test
    public void theListAdapterEndsWithItsFooter() {
        ArrayList<Gif> gifs = new ArrayList<Gif>(List.of(new Gif("http://localhost:1/a.gif", "a"), new Gif("http://localhost:1/b.gif", "b")));
        GifListAdapter adapter = new GifListAdapter(RuntimeEnvironment.getApplication(), gifs);
        assertEquals(2, adapter.getCount());
        View footer = new View(RuntimeEnvironment.getApplication());
        adapter.setCaboose(footer);
        assertEquals(3, adapter.getCount());
        assertEquals(0, adapter.getItemViewType(1));
        assertEquals(1, adapter.getItemViewType(2));
        assertSame(footer, adapter.getView(2, null, null));
    }
}
