/*
 * Adapts a media store image cursor to grid cells and groups them under headers by bucket id. Each
 * header shows the folder name and its parent path relative to external storage. Column positions
 * are looked up once per cursor, in the constructor and again on every swap. The layout inflater
 * is created by whichever of newView or getHeaderView runs first.
 */
package com.zaldavio.gifplayer.model;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.zaldavio.gifplayer.R;
import com.zaldavio.gifplayer.views.GifGridItemView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.io.File;

public class GifAdapter extends CursorAdapter implements StickyGridHeadersSimpleAdapter {
    private LayoutInflater layoutInflater;
    private int bucketIdIndex, dataIndex;

    public GifAdapter(Context context, Cursor c) {
        super(context, c);

        buildIndexes(c);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        GifGridItemView gifGridItemView = (GifGridItemView)view;
        // The context must be an Activity, since it is cast for the item view.
        gifGridItemView.bindView((Activity)context, cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        if(layoutInflater == null)
            layoutInflater = LayoutInflater.from(context);

        return layoutInflater.inflate(R.layout.gif_grid_item, viewGroup, false);
    }

    @Override
    public long getHeaderId(int position) {
        Cursor cursor = getCursor();
        // Moves the shared cursor; rows with the same bucket id get the same header id, so they
        // fall under one header.
        cursor.moveToPosition(position);

        return cursor.getString(bucketIdIndex).hashCode();
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        buildIndexes(cursor);
        return super.swapCursor(cursor);
    }

    private void buildIndexes(Cursor c) {
        // A null cursor keeps the previous column positions.
        if(c != null) {
            bucketIdIndex = c.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
            dataIndex = c.getColumnIndex(MediaStore.Images.Media.DATA);
        }
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup viewGroup) {
        if(layoutInflater == null)
            layoutInflater = LayoutInflater.from(viewGroup.getContext());

        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        File file = new File(cursor.getString(dataIndex)).getParentFile();

        // With external storage at /sdcard and data /sdcard/Pictures/Funny/a.gif, the folder is
        // Funny and its parent becomes /Pictures, trimmed to Pictures/; a folder directly under
        // the root leaves an empty path.
        String path = file.getParent().replace(Environment.getExternalStorageDirectory().toString(), "");
        if(path.length() > 1)
            path = path.substring(1, path.length()) + "/";
        String folderName = file.getName();

        HeaderViewHolder holder;

        // Header views are reused through a holder kept in the view's tag.
        if(convertView == null) {
            convertView = layoutInflater.inflate(R.layout.gif_grid_header, viewGroup, false);
            holder = new HeaderViewHolder();
            holder.path = (TextView) convertView.findViewById(R.id.path);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        holder.path.setText(path);
        holder.name.setText(folderName);

        return convertView;
    }

    protected class HeaderViewHolder {
        public TextView name;
        public TextView path;
    }
}
