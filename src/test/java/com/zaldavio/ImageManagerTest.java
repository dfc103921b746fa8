/*
 * Robolectric tests covering the image caches, centre cropping, MediaItem equality and dates, and
 * the background task manager. Each test starts with an empty ImageManager memory cache. The load
 * helper points MediaItem at a laid-out view. It then polls until there is a memory entry and a
 * disk-cache file not ending in .tmp, and returns the first cached bitmap.
 */
package com.zaldavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import com.zaldavio.gifplayer.BitmapUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void emptyCache() {
        // The cache is static and shared by every test, so leftover entries would end load's wait
        // too early.
        ImageManager.cache.evictAll();
    }

    @Test
    public void anOversizedDiskEntryIsDroppedAndMadeAgain() throws Exception {
        File gif = folder.newFile("a.gif");
        // REPLACE_EXISTING is needed because newFile has already created the empty target file.
        Files.copy(new File("stubs/gifs/Red Circle.gif").toPath(), gif.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 48x12 and 24x24 share a disk entry name; the first one makes a 48x48 entry.
        load(activity, gif, 48, 12);
        // Only the memory cache is cleared, so the second load has to go through the disk entry
        // the first load wrote.
        ImageManager.cache.evictAll();
        Bitmap second = load(activity, gif, 24, 24);
        // A width of 24 means the 48x48 disk entry was not reused and a new entry was made for the
        // smaller view.
        assertEquals(24, second.getWidth());
    }

    private static Bitmap load(Activity activity, File file, int width, int height) throws Exception {
        ImageView view = new ImageView(activity);
        // Gives the view a real size for setViewSizedDrawable, because the view is never attached
        // to a window.
        view.layout(0, 0, width, height);
        new MediaItem(file).setViewSizedDrawable(view);
        // Waits for the memory entry and for the disk entry, which loads on other workers read.
        for (int i = 0; i < 500 && (ImageManager.cache.size() == 0
                || activity.getCacheDir().list((dir, name) -> !name.endsWith(".tmp")).length == 0); i++) {
            Thread.sleep(10);
        }
        // Returns whichever bitmap the cache holds; since the cache was emptied first, it is the
        // one just loaded.
        return ImageManager.cache.snapshot().values().iterator().next();
    }

    @Test
    public void cropKeepsTheCentreSquareAndNeverScalesUp() {
        Bitmap wide = Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.RED);
        for (int x = 10; x < 20; x++) {
            for (int y = 0; y < 10; y++) {
                wide.setPixel(x, y, Color.GREEN);
            }
        }
        Bitmap square = BitmapUtils.resizeDownAndCropCenter(wide, 20, true);
        assertEquals(10, square.getWidth());
        assertEquals(10, square.getHeight());
        assertEquals(Color.GREEN, square.getPixel(0, 5));
        assertEquals(Color.GREEN, square.getPixel(9, 5));
        // The crop is a new bitmap, so recycle=true frees the source.
        assertTrue(wide.isRecycled());

        Bitmap tall = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888);
        // For 40x80 the side is 40 and 20 < 40 gives a scale of 0.5, so the 40x40 centre becomes
        // 20x20; recycle=false keeps the source alive.
        Bitmap small = BitmapUtils.resizeDownAndCropCenter(tall, 20, false);
        assertEquals(20, small.getWidth());
        assertEquals(20, small.getHeight());
        assertFalse(tall.isRecycled());
    }

    @Test
    public void mediaItemsAreEqualByPathAndDateTheirAddition() throws Exception {
        File file = folder.newFile("b.gif");
        // From 1500 ms, the asserts expect getDateModified to keep 1500, dateAdded in whole
        // seconds (1500 / 1000 = 1) and dateTaken as that second in milliseconds (1000).
        file.setLastModified(1500);
        MediaItem item = new MediaItem(file);
        assertEquals(item, new MediaItem(new File(file.getPath())));
        assertNotEquals(item, new MediaItem(folder.newFile("c.gif")));
        assertNotEquals(item, null);
        assertEquals(1500, item.getDateModified());
        assertEquals(1, item.dateAdded);
        assertEquals(1000, item.dateTaken);
        // The very File passed in is returned, not an equal copy.
        assertSame(file, item.getRestorePath());

        // Reloaded from another file, the item is equal to one made from that file.
        File moved = folder.newFile("d.gif");
        item.loadFromFile(moved);
        assertEquals(new MediaItem(moved), item);
    }

    @Test
    public void backgroundTasksRunSideBySideOnSeveralCores() throws Exception {
        // Each task counts down and then waits for the other, so the outer await succeeds only if
        // both tasks run at the same time; a single worker would leave it waiting the full 2
        // seconds and fail.
        final CountDownLatch running = new CountDownLatch(2);
        for (int i = 0; i < 2; i++) {
            ThreadedBackgroundProcessManager.addTask(new ThreadedBackgroundProcessManager.PriorityRunnable(
                    ThreadedBackgroundProcessManager.PriorityRunnable.UIGroup) {
                public void run() {
                    running.countDown();
                    try {
                        running.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
                }
            });
        }
        assertTrue(running.await(2, TimeUnit.SECONDS));
    }
}
