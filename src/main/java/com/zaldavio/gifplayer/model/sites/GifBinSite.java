/*
 * Points GifWebsite at the GIF Bin site, which a system property can redirect, and reports that
 * the site has search.
 */
package com.zaldavio.gifplayer.model.sites;

public class GifBinSite extends GifWebsite {

    public GifBinSite() {
        super("gifplayer.gifbin.url", "http://www.gifbin.com/");
    }

    @Override
    public String getName() {
        return "GIF Bin";
    }

    @Override
    public boolean hasSearch() {
        return true;
    }
}
