/*
 * Decodes each frame of a GIF on a background thread, reading from the Gif's local file when it
 * has one and otherwise from its URL. The frames and their delays then go to the UI thread. There,
 * frame 0 is shown and a runnable is reposted after each frame's delay to show the next frame,
 * wrapping at the end. Detaching the view from its window cancels the pending runnable. A GIF that
 * cannot be read or decoded is logged and leaves the view unchanged.
 */
package com.zaldavio.gifplayer.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.zaldavio.gifplayer.model.Gif;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EView;
import org.androidannotations.annotations.UiThread;

/**
 * Plays a GIF frame after frame: the frames are decoded off the UI thread, then each is shown for
 * its own delay, looping until the view leaves the window.
 */
@EView
public class GifDecoderView extends ImageView {
    /**
     * Empty until play replaces it; frames[i] is paired with delays[i], and both arrays are
     * swapped in together on the UI thread.
     */
    private Bitmap[] frames = new Bitmap[0];
    private int[] delays;
    private int current;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            // Wraps around: with 3 frames, frame 2 is followed by (2 + 1) % 3 = 0.
            showFrame((current + 1) % frames.length);
        }
    };

    public GifDecoderView(Context context) {
        super(context);
    }

    public void playGif(Gif gif) {
        if (gif != null) {
            decode(gif);
        }
    }

    @Background
    void decode(Gif gif) {
        // Each obtain creates a new bitmap and release keeps nothing, so no bitmap is handed back
        // for reuse.
        GifDecoder decoder = new GifDecoder(new GifDecoder.BitmapProvider() {
            @Override
            public Bitmap obtain(int width, int height, Bitmap.Config config) {
                return Bitmap.createBitmap(width, height, config);
            }

            @Override
            public void release(Bitmap bitmap) {
            }
        });
        try {
            // A local file takes precedence; only a Gif without one is fetched over the network.
            InputStream in = gif.file != null ? new FileInputStream(gif.file) : new URL(gif.url).openStream();
            // The second argument gives no length hint; any status other than OK ends the decode
            // before any frame is read.
            if (decoder.read(in, 0) != GifDecoder.STATUS_OK) {
                Log.w("GifDecoderView", "Could not decode " + gif.title);
                return;
            }
        } catch (IOException e) {
            Log.w("GifDecoderView", "Could not read " + gif.title, e);
            return;
        }
        int count = decoder.getFrameCount();
        Bitmap[] frames = new Bitmap[count];
        int[] delays = new int[count];
        // getNextFrame and getNextDelay both refer to the current frame and advance moves on
        // afterwards, so delays[i] always belongs to frames[i].
        for (int i = 0; i < count; i++) {
            frames[i] = decoder.getNextFrame();
            delays[i] = decoder.getNextDelay();
            decoder.advance();
        }
        // The generated subclass runs play on the UI thread, so the frames are never set from this
        // background thread.
        play(frames, delays);
    }

    @UiThread
    void play(Bitmap[] frames, int[] delays) {
        this.frames = frames;
        this.delays = delays;
        showFrame(0);
    }

    private void showFrame(int index) {
        current = index;
        setImageBitmap(frames[index]);
        // A single-frame GIF is shown once and never reposted.
        if (frames.length > 1) {
            postDelayed(nextFrame, delays[index]);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Without this, the posted runnable would keep switching frames after the view has left
        // the window.
        removeCallbacks(nextFrame);
    }
}
