/*
 * Wraps one media file and holds its metadata: path, size, modification time and derived dates,
 * plus a restore path taken from the first file it was loaded from. Equality and hashing use the
 * path only. Image display is handed to ImageManager as either a fixed-size thumbnail or an image
 * sized to the view.
 */
package com.zaldavio;

import android.widget.ImageView;

import java.io.File;
import java.io.Serializable;

public class MediaItem implements Serializable {

    int id = -1;
    long dateAdded = -1;
    long dateTaken = -1;
    private File restorePath = null;
    private int orientation = 0;
    private File filePath;
    private long dateModified = -1;
    private long size = -1;
    private int hashCode = 0;

    public MediaItem(File file) {
        loadFromFile(file);
    }

    /**
     * Identical if hashcode is same and path is equal
     */
    @Override
    public boolean equals(Object item) {
        // Comparing the cheap cached hash first rejects most different items before the path
        // comparison.
        if (!(item instanceof MediaItem) || item.hashCode() != this.hashCode()) {
            return false;
        }
        return ((MediaItem) item).getFilePath().equals(this.getFilePath());
    }

    public File getFilePath() {
        return filePath;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return getRestorePath().getName();
    }

    public int getOrientation() {
        return orientation;
    }

    public long getSize() {
        if (size == -1) {
            size = filePath.length();
        }
        return size;
    }

    /**
     * @return hashcode based on filePath
     */
    @Override
    public final int hashCode() {
        // Zero means "not computed yet", so a path whose hash is really 0 is rehashed on every
        // call.
        if (hashCode == 0) {
            hashCode = filePath.hashCode();
        }
        return hashCode;
    }

    public void loadFromFile(File file) {
        filePath = file;
        // Cleared so the next hashCode call hashes the new path.
        hashCode = 0;
        size = file.length();
        // Kept from the first file only, so reloading the item from a new location still records
        // where it came from.
        if (getRestorePath() == null) {
            setRestorePath(file);
        }
        createDatesIfNeeded();
    }

    public void setThumbnailDrawable(ImageView v) {
        ImageManager.getImageThumbnail(this, v);
    }

    public void setViewSizedDrawable(ImageView v) {
        ImageManager.getImagePixelforPixel(this, v);
    }

    private void createDatesIfNeeded() {
        if (dateAdded == -1) {
            // dateAdded is in seconds and dateTaken in milliseconds, so dateTaken loses the
            // sub-second part: a modification time of 1234567 ms gives dateAdded 1234 and
            // dateTaken 1234000.
            dateAdded = getDateModified() / 1000;
        }
        if (dateTaken == -1) {
            dateTaken = dateAdded * 1000;
        }
    }

    public final File getRestorePath() {
        return restorePath;
    }

    /**
     * Path the MediaItem can be restored to. Only set from within this class.
     *
     * @param restorePath
     */
    private final void setRestorePath(File restorePath) {
        this.restorePath = restorePath;
    }

    /**
     * @return dateModifed field or if not set gets dateModified from {@link com.zaldavio.MediaItem#getFilePath()}
     */
    final long getDateModified() {
        // Read once and then kept; loadFromFile does not reset it, so it stays the first file's
        // value once it has been read.
        if (dateModified == -1) {
            File file = getFilePath();
            if (file != null) {
                dateModified = file.lastModified();
            }
        }
        return dateModified;
    }

    public static enum ResultCode {

        SUCCESS,
        FAILED_ON_CONTENTPROVIDER,
        FAILED_ON_MOVE,
        FAILED_ON_TAGGING
    }


}
