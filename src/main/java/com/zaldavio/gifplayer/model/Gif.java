/*
 * Holds one GIF, known either by a source URL with a title or by a local file whose name becomes
 * the title. It can remove a local file together with its media store entry.
 */
package com.zaldavio.gifplayer.model;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;

import java.io.File;
import java.io.Serializable;

public class Gif implements Serializable {
    public final String url, title;
    public File file;

    private Gif(String url, File file, String title) {
        this.url = url;
        this.file = file;

        // A given title has its HTML decoded; without one, the file name is used, or else the last
        // path segment of the sanitized URL, so 'pics/cat?.gif' becomes 'cat.gif'.
        if(title != null)
            this.title = Html.fromHtml(title).toString();
        else if(file != null)
            this.title = file.getName();
        else
            this.title = new File(getValidFilePath(url)).getName();
    }

    public Gif(String url, String title) {
        this(url, null, title);
    }

    public Gif(File file) {
        this(null, file, null);
    }

    public void setFile(File file) {
        this.file = file;
    }

    /**
     * Needs a file; deletes the media store row whose data column equals the path, then the file
     * itself.
     */
    public void delete(ContentResolver contentResolver) {
        String[] args = new String[]{file.getPath()};
        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        contentResolver.delete(contentUri, MediaStore.Images.Media.DATA + "=?", args);
        file.delete();
    }

    //Sanitizes filePath for an invalid name and returns as gif name
    private String getValidFilePath(String fileName) {
        // Removes characters not allowed in file names; a result that is empty after trimming
        // throws IllegalStateException.
        String output = fileName.replaceAll("[\"\\*:\\<\\>\\?\\\\\\|]", "");
        output = output.trim();
        if (output.length() == 0) {
            throw new IllegalStateException("File Name " + fileName + " results in a empty fileName!");
        }
        return output;
    }

    public String getFileName() {
        return getValidFilePath(title);
    }
}
