/*
 * Grid cell that reads the file path from the current media store row, tags itself with a Gif for
 * that file and has MediaItem set its thumbnail.
 */
package com.zaldavio.gifplayer.views;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zaldavio.MediaItem;
import com.zaldavio.gifplayer.model.Gif;

import java.io.File;

/**
 * A square grid cell that shows a GIF's thumbnail and holds the Gif as its tag.
 */
public class GifGridItemView extends ImageView {

    public GifGridItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passes the width spec for both dimensions, so each cell is as tall as it is wide.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public void bindView(Activity activity, Cursor cursor) {
        // The cursor must already be positioned on a row that has the DATA column.
        File file = new File(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
        setTag(new Gif(file));
        new MediaItem(file).setThumbnailDrawable(this);
    }
}
