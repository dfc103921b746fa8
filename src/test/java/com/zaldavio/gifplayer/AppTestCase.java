/*
 * Base class for the app's Robolectric tests. Before each test it resets the static ad, billing
 * and cache state that would otherwise carry over between tests, and registers a media store
 * provider. The helpers poll the main looper for asynchronous results, write real multi-frame GIFs
 * with ImageIO, and insert files into the media store so the app can find them.
 */
package com.zaldavio.gifplayer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.android.vending.billing.util.IabHelper;
import com.zaldavio.ImageManager;
import com.zaldavio.ads.AdMobActivity;

import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.MediaStoreProvider;

/** Resets the app's process-wide state before each test and helps with GIFs and background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void resetProcess() {
        // Clears the static activity reference, so an AdMobActivity from a previous test is not
        // reused.
        AdMobActivity.AdMobMemoryLeakWorkAroundActivity = null;
        GifListActivity.mShowAds = true;
        IabHelper.setPaid(GifListActivity.SKU_ADFREE, false);
        IabHelper.failSetup(false);
        ImageManager.cache.evictAll();
        // Registers MediaStoreProvider under the media authority that MediaStore content URIs use,
        // so the app's queries and scan's inserts reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            // Idles first so work posted by background threads runs, then checks the condition;
            // 500 tries at 10 ms each make up the 5 seconds in the failure message.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met in 5 seconds");
    }

    /** Writes a 16x16 GIF, one solid frame of each colour, each shown for 100 ms. */
    static File writeGif(File file, int... colours) throws Exception {
        file.getParentFile().mkdirs();
        // Uses the first GIF writer ImageIO offers; the sequence calls write every image as one
        // frame of a single animated file.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ImageOutputStream out = ImageIO.createImageOutputStream(file);
        writer.setOutput(out);
        writer.prepareWriteSequence(null);
        for (int colour : colours) {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 16; y++) {
                    image.setRGB(x, y, colour);
                }
            }
            IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
            String format = metadata.getNativeMetadataFormatName();
            IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
            IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
            // With disposal none each frame stays in place, but every frame here is solid and
            // covers the one before it.
            control.setAttribute("disposalMethod", "none");
            control.setAttribute("userInputFlag", "FALSE");
            control.setAttribute("transparentColorFlag", "FALSE");
            // GIF delays are in hundredths of a second, so 10 means 100 ms.
            control.setAttribute("delayTime", "10");
            control.setAttribute("transparentColorIndex", "0");
            root.appendChild(control);
            // Writes the graphic control extension back into this frame's metadata before the
            // frame is written.
            metadata.setFromTree(format, root);
            writer.writeToSequence(new IIOImage(image, null, metadata), null);
        }
        writer.endWriteSequence();
        out.close();
        return file;
    }

    /** Adds the file to the media store, as the device's media scanner would. */
    static Uri scan(File file) {
        ContentValues values = new ContentValues();
        // Only the DATA path is set, which is the column GifGridItemView reads.
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        return RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
}
