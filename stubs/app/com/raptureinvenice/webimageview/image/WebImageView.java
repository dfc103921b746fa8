package com.raptureinvenice.webimageview.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for the WebImageView library, which no registry serves: an ImageView that downloads
 * its image off the UI thread and shows it; a failed download leaves the view as it was.
 */
public class WebImageView extends ImageView {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile String url;

    public WebImageView(Context context) {
        super(context);
    }

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Context is unused and nothing is cached, so each call downloads again, unlike the library,
     * which caches images.
     */
    public void setImageWithURL(Context context, final String url) {
        this.url = url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    if (bitmap != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A recycled view may have been given another url meanwhile.
                                if (url.equals(WebImageView.this.url)) {
                                    setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    Log.w("WebImageView", "Could not download " + url, e);
                }
            }
        }, "WebImageView").start();
    }
}
