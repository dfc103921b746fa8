package com.zaldavio.gifplayer.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zaldavio.gifplayer.model.Gif;

/**
 * Plays a GIF in a WebView page, for the API levels below 11 that have no GifDecoderView.
 */
public class GifView extends WebView {

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        // The page's body calls image.onClick(), which reaches this view's click listener.
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void onClick() {
                // JavaScript calls arrive on a WebView thread, not the UI thread; post moves the
                // click there.
                post(new Runnable() {
                    @Override
                    public void run() {
                        performClick();
                    }
                });
            }
        }, "image");
    }

    public void setGif(Gif gif) {
        // A local file goes after the file prefix constant; otherwise the remote URL is used as it
        // is.
        String source = gif.file != null ? GifViewConstants.BEFORE_IMAGE_FILE + gif.file.getPath() : gif.url;
        // The asset base URL lets the page refer to the app's assets by relative path.
        loadDataWithBaseURL("file:///android_asset/",
                GifViewConstants.BEFORE_IMAGE + source + GifViewConstants.AFTER_IMAGE, "text/html", "utf-8", null);
    }
}
