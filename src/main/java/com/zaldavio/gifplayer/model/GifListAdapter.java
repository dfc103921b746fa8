/*
 * Adapts a list of GIFs to rows with a title and a web-loaded thumbnail, plus an optional trailing
 * caboose view as the last cell. Once a caboose is set, the count is one higher and the last
 * position maps to the caboose, which also decides that cell's view type.
 */
package com.zaldavio.gifplayer.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raptureinvenice.webimageview.image.WebImageView;
import com.zaldavio.gifplayer.R;

import java.util.ArrayList;

public class GifListAdapter extends BaseAdapter {
    private ArrayList<Gif> gifs;
    private Context context;
    private LayoutInflater layoutInflater;
    private View caboose;

    private final static int GIF_TYPE = 0;
    private final static int CABOOSE_TYPE = 1;

    public GifListAdapter(Context context, ArrayList<Gif> gifs) {
        this.context = context;
        this.gifs = gifs;
        layoutInflater = LayoutInflater.from(context);
    }

    public boolean hasCaboose() {
        return caboose != null;
    }

    @Override
    public int getCount() {
        // With 3 GIFs and a caboose, the count is 4 and position 3 returns the caboose.
        return hasCaboose() ? gifs.size() + 1 : gifs.size();
    }

    @Override
    public Object getItem(int position) {
        return position < gifs.size() ? gifs.get(position) : caboose;
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        if(getItemViewType(position) == GIF_TYPE) {
            if(convertView == null)
                convertView = layoutInflater.inflate(R.layout.gif_list_item, viewGroup, false);

            Gif gif = (Gif)getItem(position);

            TextView title = (TextView)convertView.findViewById(R.id.title);
            title.setText(gif.title);

            WebImageView imageView = (WebImageView)convertView.findViewById(R.id.thumbnail);
            imageView.setImageWithURL(context, gif.url);

            return convertView;
        } else {
            // The same caboose instance is returned every time, and convertView is ignored for it.
            return caboose;
        }
    }

    public void setGifs(ArrayList<Gif> gifs) {
        this.gifs = gifs;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return (getItem(position) instanceof Gif) ? GIF_TYPE : CABOOSE_TYPE;
    }

    @Override
    public int getViewTypeCount() {
        // The two types match GIF_TYPE and CABOOSE_TYPE, so GIF rows and the caboose are never
        // recycled into each other.
        return 2;
    }

    public void setCaboose(View view) {
        // Doesn't notify; callers must call notifyDataSetChanged for the grid to show the new
        // view.
        caboose = view;
    }
}
