/*
 * Keeps image rows in an in-memory SQLite table, since the helper has no file name; query narrows
 * to the id ending the uri, and insert derives the other columns from the file at _data.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;
import android.text.TextUtils;

import java.io.File;

/**
 * Stand-in for the device's media store (authority "media"), which under Robolectric nothing
 * answers: one SQLite table of images. insert adds a row from its _data path as the media scanner
 * would, filling in the folder's bucket id, the mime type, size and date. A test registers it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "images";
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (" + Media._ID + " INTEGER PRIMARY KEY, " + Media.DATA
                        + " TEXT, " + Media.TITLE + " TEXT, " + Media.SIZE + " INTEGER, " + Media.MIME_TYPE + " TEXT, "
                        + Media.BUCKET_ID + " TEXT, " + Media.DATE_ADDED + " INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String id = uri.getLastPathSegment();
        if (TextUtils.isDigitsOnly(id)) {
            selection = DatabaseUtils.concatenateWhere(selection, Media._ID + " = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {id});
        }
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File file = new File(values.getAsString(Media.DATA));
        ContentValues row = new ContentValues(values);
        String name = file.getName();
        row.put(Media.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        row.put(Media.SIZE, file.length());
        row.put(Media.MIME_TYPE, name.toLowerCase().endsWith(".gif") ? "image/gif" : "image/*");
        row.put(Media.BUCKET_ID, String.valueOf(file.getParent().toLowerCase().hashCode()));
        row.put(Media.DATE_ADDED, file.lastModified() / 1000);
        return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert(TABLE, null, row));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }

    /**
     * Every uri gives a null type here, whereas Android's media provider reports a MIME type for
     * image uris.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }
}
