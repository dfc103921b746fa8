package com.zaldavio.gifplayer.model.sites;

import android.util.Log;

import com.zaldavio.gifplayer.model.Gif;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A web site that lists GIFs page by page, each as <img src="....gif" alt="title">. Every load
 * gives the whole list to show: the first page, or the pages so far and the next one.
 */
public abstract class GifWebsite {
    /**
     * Needs src before alt in the same tag, and only .gif sources; other images are skipped. Group
     * 1 is the source, group 2 the title.
     */
    private static final Pattern IMAGE = Pattern.compile("<img\\s+src=\"([^\"]+\\.gif)\"\\s+alt=\"([^\"]*)\"",
            Pattern.CASE_INSENSITIVE);

    private final String baseUrl;
    private final ArrayList<Gif> gifs = new ArrayList<Gif>();
    private int page = 0;
    // null while browsing, the query while showing search results
    private String query;

    /**
     * @param property the system property that points the site elsewhere, such as a stand-in
     */
    protected GifWebsite(String property, String defaultUrl) {
        baseUrl = System.getProperty(property, defaultUrl);
    }

    public abstract String getName();

    public abstract boolean hasSearch();

    public ArrayList<Gif> load() {
        // A null query ends any search: browsing starts again from page 1.
        return loadPage(null, 1);
    }

    public ArrayList<Gif> loadMore() {
        // Keeps the current query, so after a search the next page is more of the same results.
        return loadPage(query, page + 1);
    }

    public ArrayList<Gif> search(String query) {
        return loadPage(query, 1);
    }

    /**
     * A page that can't be read leaves the list and its state as they were.
     */
    private synchronized ArrayList<Gif> loadPage(String query, int page) {
        try {
            // Page 3 of a search for cats gives baseUrl + "?page=3&q=cats".
            String address = baseUrl + "?page=" + page;
            if (query != null) {
                address += "&q=" + URLEncoder.encode(query, "UTF-8");
            }
            ArrayList<Gif> found = parse(new URL(address));
            // Clearing only after parse succeeds keeps the old list when a first page fails.
            if (page == 1) {
                gifs.clear();
            }
            gifs.addAll(found);
            // page and query move only on success, so a failed loadMore asks for the same page
            // again next time.
            this.page = page;
            this.query = query;
        } catch (IOException e) {
            Log.w(getName(), "Could not load page " + page, e);
        }
        // A copy, so callers never touch the shared list outside this lock.
        return new ArrayList<Gif>(gifs);
    }

    static ArrayList<Gif> parse(URL page) throws IOException {
        InputStream in = page.openStream();
        String html;
        try {
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            // "\\A" makes the whole stream one token; an empty body has no token, hence the check.
            html = scanner.hasNext() ? scanner.next() : "";
        } finally {
            in.close();
        }
        ArrayList<Gif> found = new ArrayList<Gif>();
        Matcher matcher = IMAGE.matcher(html);
        while (matcher.find()) {
            // Sources are resolved against the page URL, so relative paths become absolute.
            found.add(new Gif(new URL(page, matcher.group(1)).toString(), matcher.group(2)));
        }
        return found;
    }
}
