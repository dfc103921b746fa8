/*
 * Points GifWebsite at the Senor GIF site, which a system property can redirect, and reports that
 * this site has no search.
 */
package com.zaldavio.gifplayer.model.sites;

public class SenorGifSite extends GifWebsite {

    public SenorGifSite() {
        super("gifplayer.senorgif.url", "http://senorgif.memebase.com/");
    }

    @Override
    public String getName() {
        return "Senor GIF";
    }

    @Override
    public boolean hasSearch() {
        return false;
    }
}
