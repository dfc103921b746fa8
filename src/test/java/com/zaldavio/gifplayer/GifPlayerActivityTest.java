package com.zaldavio.gifplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.zaldavio.gifplayer.model.Gif;
import com.zaldavio.gifplayer.views.GifDecoderView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class GifPlayerActivityTest extends AppTestCase {
    private final File gifs = new File(Environment.getExternalStorageDirectory(), "Gifs");

    static GifPlayerActivity play(Gif gif, String siteTitle) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifPlayerActivity_.class);
        intent.putExtra(GifPlayerActivity.EXTRA_GIF, gif);
        intent.putExtra(GifPlayerActivity.EXTRA_SITE_TITLE, siteTitle);
        return Robolectric.buildActivity(GifPlayerActivity_.class, intent).setup().get();
    }

    private static GifPlayerActivity open(Intent intent) {
        return Robolectric.buildActivity(GifPlayerActivity_.class, intent).setup().get();
    }

    @Test
    public void playsEveryFrameInTurnAndLoops() throws Exception {
        GifPlayerActivity activity = play(new Gif(writeGif(new File(gifs, "rb.gif"), 0xffff0000, 0xff0000ff)), "Site");
        ViewGroup holder = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        final ImageView view = (ImageView) holder.getChildAt(0);
        assertTrue(view instanceof GifDecoderView);
        await(() -> view.getDrawable() instanceof BitmapDrawable);
        int[] shown = new int[3];
        for (int i = 0; i < 3; i++) {
            shown[i] = ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(8, 8);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(Arrays.toString(new int[] {0xffff0000, 0xff0000ff, 0xffff0000}), Arrays.toString(shown));
        assertEquals("Site", activity.getTitle());
        assertEquals("rb.gif", activity.getActionBar().getSubtitle());

        view.performClick();
        assertFalse(activity.getActionBar().isShowing());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.getActionBar().isShowing());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opensGifsHandedInByOtherApps() throws Exception {
        File file = writeGif(new File(gifs, "shared.gif"), 0xff00ff00);
        Uri content = scan(file);
        assertEquals(file, open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).gif.file);
        assertEquals(file, open(new Intent(Intent.ACTION_VIEW, content)).gif.file);
        assertEquals(file, open(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, content)).gif.file);

        Intent missing = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(gifs, "missing.gif")));
        GifPlayerActivity failed = Robolectric.buildActivity(GifPlayerActivity_.class, missing).create().get();
        assertEquals(failed.getString(R.string.failed_to_load_gif), ShadowToast.getTextOfLatestToast());
        assertTrue(failed.isFinishing());
    }

    @Test
    public void savesAWebGifToDownloads() {
        GifPlayerActivity activity = play(new Gif("http://localhost/x/cat.gif", "Cat"), null);
        shadowOf(activity).clickMenuItem(R.id.saveGif);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals("Cat.gif", shadowOf(request).getTitle());
        assertEquals(Uri.parse("http://localhost/x/cat.gif"), shadowOf(request).getUri());
        assertEquals(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Cat.gif")),
                shadowOf(request).getDestination());
        assertEquals(activity.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesThroughTheSystemChooser() throws Exception {
        File file = writeGif(new File(gifs, "share.gif"), 0xff00ff00);
        final GifPlayerActivity activity = play(new Gif(file), null);
        shadowOf(activity).clickMenuItem(R.id.shareGif);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null
                && Intent.ACTION_CHOOSER.equals(shadowOf(activity).peekNextStartedActivity().getAction()));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getText(R.string.menu_share_gif), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/gif", share.getType());
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(Arrays.asList(activity.getResources().getStringArray(R.array.share_media_viral_ad))
                .contains(share.getStringExtra(Intent.EXTRA_TEXT)));
        assertEquals(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra("sms_body"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A web GIF's url goes first; with nothing to answer the chooser, the user is told.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        final GifPlayerActivity web = play(new Gif("http://localhost/x/cat.gif", "Cat"), null);
        web.share(web, new AlertDialog.Builder(web).create(), web.gif);
        await(() -> web.getString(R.string.unable_to_share).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sharesThroughItsOwnListWhereAppsTakeSendMsg() throws Exception {
        register("android.intent.action.SEND_MSG", "com.example.messenger");
        register(Intent.ACTION_SEND, "com.example.mail");
        final GifPlayerActivity activity = play(new Gif("http://localhost/x/cat.gif", "Cat"), null);
        shadowOf(activity).clickMenuItem(R.id.shareGif);
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter targets = dialog.getListView().getAdapter();
        // The messenger, then the SEND apps: the mail app and this app's own player.
        assertEquals(3, targets.getCount());
        assertEquals("com.example.messenger", targets.getItem(0).toString());
        int mail = targets.getItem(1).toString().equals("com.example.mail") ? 1 : 2;
        shadowOf(dialog.getListView()).performItemClick(mail);
        Intent picked = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.mail", picked.getPackage());
        assertTrue(picked.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://localhost/x/cat.gif\n"));
    }

    private static void register(String action, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        info.nonLocalizedLabel = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(action).setType("image/gif"), info);
    }

    @Test
    public void deletesALocalGifAndItsMediaRow() throws Exception {
        File file = writeGif(new File(gifs, "old.gif"), 0xff00ff00);
        scan(file);
        GifPlayerActivity activity = play(new Gif(file), null);
        shadowOf(activity).clickMenuItem(R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        Cursor rows = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertEquals(0, rows.getCount());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gifTitlesAndFileNames() {
        assertEquals("cat.gif", new Gif("http://host/a/cat.gif", null).title);
        assertEquals("Tom & Jerry", new Gif("http://host/a/b.gif", "Tom &amp; Jerry").title);
        assertEquals("ab.gif", new Gif("http://host/x.gif", "a:b?.gif").getFileName());
        try {
            new Gif("http://host/x.gif", " ?* ").getFileName();
            throw new AssertionError("an empty name must be refused");
        } catch (IllegalStateException expected) {
        }
        assertNull(new Gif(new File("x.gif")).url);
    }
}
