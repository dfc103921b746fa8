/*
 * Robolectric tests of the launcher list. Three real GIFs written under two folders must appear as
 * three grid cells with matching thumbnails under folder headers. Tapping a cell must start the
 * player with that GIF's file. With no GIFs, the empty view must be shown.
 */
package com.zaldavio.gifplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.zaldavio.MediaItem;
import com.zaldavio.gifplayer.model.Gif;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GifListActivityTest extends AppTestCase {

    @Test
    public void launcherShowsTheGifsUnderFolderHeadersAndPlaysATappedOne() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        Map<String, Integer> colours = new HashMap<String, Integer>();
        // Each file gets its own colour, so a thumbnail's centre pixel shows which file it came
        // from.
        colours.put("one.gif", 0xffff0000);
        colours.put("two.gif", 0xff00ff00);
        colours.put("three.gif", 0xff0000ff);
        scan(writeGif(new File(root, "Pictures/Funny/one.gif"), colours.get("one.gif")));
        scan(writeGif(new File(root, "Download/two.gif"), colours.get("two.gif")));
        scan(writeGif(new File(root, "Download/three.gif"), colours.get("three.gif")));

        GifListActivity activity = Robolectric.buildActivity(GifListActivity_.class).setup().get();
        final StickyGridHeadersGridView grid = (StickyGridHeadersGridView) activity.findViewById(R.id.gridView);
        final List<View> cells = new ArrayList<View>();
        // Cells and thumbnails load asynchronously, so each poll rebuilds the list and counts only
        // cells tagged with a Gif whose thumbnail is already a bitmap.
        await(() -> {
            cells.clear();
            for (int i = 0; i < grid.getChildCount(); i++) {
                View cell = grid.getChildAt(i);
                if (cell.getTag() instanceof Gif && thumbnail(cell).getDrawable() instanceof BitmapDrawable) {
                    cells.add(cell);
                }
            }
            return cells.size() == 3;
        });
        Set<String> headers = new HashSet<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View header = grid.getHeaderAt(i);
            if (header != null) {
                headers.add(((TextView) header.findViewById(R.id.path)).getText() + "|"
                        + ((TextView) header.findViewById(R.id.name)).getText());
            }
        }
        // Each header pairs a parent path with a folder name: Pictures/Funny gives Pictures/ and
        // Funny, while Download has an empty path.
        assertEquals(Set.of("Pictures/|Funny", "|Download"), headers);
        for (View cell : cells) {
            Gif gif = (Gif) cell.getTag();
            BitmapDrawable drawable = (BitmapDrawable) thumbnail(cell).getDrawable();
            // The colour is looked up by the Gif's title as the file name key, and pixel (8, 8)
            // sits in the middle of the 16x16 solid frame.
            int expected = colours.get(gif.title), shown = drawable.getBitmap().getPixel(8, 8);
            // A thumbnail read back from the JPEG disk cache may be a step off in a channel.
            assertEquals(Color.red(expected), Color.red(shown), 2);
            assertEquals(Color.green(expected), Color.green(shown), 2);
            assertEquals(Color.blue(expected), Color.blue(shown), 2);
        }
        assertEquals(View.GONE, activity.findViewById(R.id.emptyView).getVisibility());

        View tapped = cells.get(1);
        // The position is the cell's child index; the id 0 plays no part in the assertion.
        grid.performItemClick(tapped, grid.indexOfChild(tapped), 0);
        Intent intent;
        // Skips any other activities started before the player, such as those started during
        // setup.
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(GifPlayerActivity_.class.getName()));
        Gif played = (Gif) intent.getSerializableExtra(GifPlayerActivity.EXTRA_GIF);
        assertEquals(((Gif) tapped.getTag()).file, played.file);

        // A second load of the same GIF comes from the memory cache at once.
        ImageView again = new ImageView(activity);
        // There is no await, so the drawable must be set within this call.
        new MediaItem(played.file).setThumbnailDrawable(again);
        assertTrue(again.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void launcherWithNoGifShowsTheEmptyView() throws Exception {
        final GifListActivity activity = Robolectric.buildActivity(GifListActivity_.class).setup().get();
        // Nothing was scanned, so the media store is empty; the empty view may not be visible
        // right after setup, hence the polling.
        await(() -> activity.findViewById(R.id.emptyView) != null
                && activity.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
    }

    private static ImageView thumbnail(View cell) {
        // A cell may be the ImageView itself or a group whose first child is the thumbnail.
        return (ImageView) (cell instanceof ImageView ? cell : ((ViewGroup) cell).getChildAt(0));
    }
}
