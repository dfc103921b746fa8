/*
 * Collects rows of title, icon and id. On show, it builds on the main looper an adapter that draws
 * each row's icon to the left of its title, plus an AlertDialog carrying the stored title. A tap
 * looks up the row by its position and passes that row's id to the listener, if one is set.
 * createMenu only stores the title and returns the same object for chaining. Rows, listener and
 * title are therefore read when the posted runnable runs, not when show is called.
 */
package com.zaldavio.gifplayer.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A list dialog with an icon and a title on each row; a pick hands the row's id to the listener.
 * It may be filled on any thread: the dialog itself is made and shown on the UI thread.
 */
public class IconListDialog {
    public interface IconListDialogOnClickListener {
        void onClick(int menuId);
    }

    private final Context context;
    private final ArrayList<Item> items = new ArrayList<Item>();
    private IconListDialogOnClickListener listener;
    private String title;

    public IconListDialog(Context context, int dialogId) {
        this.context = context;
    }

    public void addItem(CharSequence title, Drawable icon, int id) {
        items.add(new Item(title, icon, id));
    }

    public void setOnClickListener(IconListDialogOnClickListener listener) {
        this.listener = listener;
    }

    public IconListDialog createMenu(String title) {
        this.title = title;
        return this;
    }

    public void show() {
        // Posting to the main looper lets callers on any thread call show; the adapter and dialog
        // are built only once the UI thread runs this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ArrayAdapter<Item> adapter = new ArrayAdapter<Item>(context, android.R.layout.select_dialog_item, items) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // The select_dialog_item layout is a single TextView, filled with
                        // Item.toString, which is the row title.
                        TextView view = (TextView) super.getView(position, convertView, parent);
                        // Puts the icon on the left edge; a null icon leaves the row as plain
                        // text.
                        view.setCompoundDrawablesWithIntrinsicBounds(getItem(position).icon, null, null, null);
                        return view;
                    }
                };
                new AlertDialog.Builder(context).setTitle(title).setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // which is the tapped position in items, so changing items between
                            // show and the tap could return another row's id.
                            listener.onClick(items.get(which).id);
                        }
                    }
                }).show();
            }
        });
    }

    private static class Item {
        final CharSequence title;
        final Drawable icon;
        final int id;

        Item(CharSequence title, Drawable icon, int id) {
            this.title = title;
            this.icon = icon;
            this.id = id;
        }

        @Override
        public String toString() {
            // This text is what the adapter displays for the row.
            return title.toString();
        }
    }
}
