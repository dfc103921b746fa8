/*
 * Robolectric tests for the ad banner and the ad-free purchase on the list and player screens,
 * plus the store and share menu items. listWithBanner creates an AdMobActivity before the list and
 * waits until an AdView is the banner container's first child. Purchases go through IabHelper,
 * whose paid and setup-failure flags the base class resets before each test. Outcomes are read
 * from the latest alert dialog, the started intents, the showAds preference and the tracker's
 * recorded hits.
 */
package com.zaldavio.gifplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.easytracker.AnalyticsApplication;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.google.android.gms.ads.AdView;
import com.zaldavio.ads.AdMobActivity;
import com.zaldavio.gifplayer.model.Gif;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class AdsTest extends AppTestCase {

    private static GifListActivity listWithBanner() throws Exception {
        // Only created, before the list activity is built, as every banner test here does.
        Robolectric.buildActivity(AdMobActivity.class).create();
        final GifListActivity activity = Robolectric.buildActivity(GifListActivity_.class).setup().get();
        // The banner is added asynchronously, so this polls instead of checking once.
        await(() -> activity.adViewContainer.getChildAt(0) instanceof AdView);
        return activity;
    }

    private static void awaitAlert(final String message) throws Exception {
        // Matches on the start of the message, so any text after the prefix may vary.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(message));
    }

    @Test
    public void theListShowsABannerUntilItIsClosed() throws Exception {
        GifListActivity activity = listWithBanner();
        assertEquals(View.VISIBLE, activity.adViewContainer.getVisibility());
        activity.closeAdButton.performClick();
        // On the list, closing removes the container from the layout; the player instead sets its
        // container to GONE.
        assertEquals(-1, activity.linearLayout.indexOfChild(activity.adViewContainer));
    }

    @Test
    public void thePlayerShowsABannerByPreferenceUntilItIsClosed() throws Exception {
        final GifPlayerActivity activity = GifPlayerActivityTest.play(new Gif("http://localhost/a.gif", "a"), null);
        await(() -> activity.findViewById(R.id.adView) instanceof AdView);
        activity.findViewById(R.id.closeAdButton).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.adViewContainer).getVisibility());

        // With showAds false in preferences, the next player starts without a banner.
        new AppPreferences_(activity).showAds().put(false);
        final GifPlayerActivity adFree = GifPlayerActivityTest.play(new Gif("http://localhost/a.gif", "a"), null);
        // The sleep and idle give any background ad setup time to post its work before checking
        // that no AdView appeared.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(adFree.findViewById(R.id.adView));
        adFree.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        // Rebuilding the menu must leave the remove-ads item hidden.
        assertFalse(shadowOf(adFree).getOptionsMenu().findItem(R.id.disable_ads).isVisible());
    }

    @Test
    public void anUnpaidPurchaseShowsTheErrorAndKeepsTheAds() throws Exception {
        GifListActivity activity = listWithBanner();
        shadowOf(activity).clickMenuItem(R.id.disable_ads);
        // resetProcess leaves the SKU unpaid, so the purchase fails with this error.
        awaitAlert("Error: Error purchasing");
        // mShowAds is static and reset to true before each test, so this shows the failure left it
        // unchanged.
        assertTrue(GifListActivity.mShowAds);
        assertTrue(activity.adViewContainer.getChildAt(0) instanceof AdView);
    }

    @Test
    public void aPaidPurchaseRemovesTheAdsForGood() throws Exception {
        final GifListActivity activity = listWithBanner();
        // Marks the ad-free SKU as paid so the purchase succeeds.
        IabHelper.setPaid(GifListActivity.SKU_ADFREE, true);
        shadowOf(activity).clickMenuItem(R.id.disable_ads);
        awaitAlert("Thank you for upgrading!");
        assertEquals(-1, activity.linearLayout.indexOfChild(activity.adViewContainer));
        // The preference may be written after the alert appears, hence the await.
        await(() -> !new AppPreferences_(activity).showAds().get());
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.disable_ads).isVisible());
    }

    @Test
    public void thePlayersRemoveAdsBuysInPurchaseModeAndCloses() throws Exception {
        GifPlayerActivity player = GifPlayerActivityTest.play(new Gif("http://localhost/a.gif", "a"), null);
        shadowOf(player).clickMenuItem(R.id.disable_ads);
        // The intent the player starts is then fed to a new list activity, which runs the purchase
        // in purchase mode and finishes once it fails.
        Intent buy = shadowOf(player).getNextStartedActivity();
        final GifListActivity activity = Robolectric.buildActivity(GifListActivity_.class, buy).setup().get();
        awaitAlert("Error: Error purchasing");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedSetupHidesTheAds() throws Exception {
        // The failure must be set before the list is built, so its billing setup sees it.
        IabHelper.failSetup(true);
        Robolectric.buildActivity(AdMobActivity.class).create();
        GifListActivity activity = Robolectric.buildActivity(GifListActivity_.class).setup().get();
        awaitAlert("Error: Problem setting up in-app billing");
        assertFalse(GifListActivity.mShowAds);
        assertFalse(activity.adViewContainer.getChildAt(0) instanceof AdView);
    }

    @Test
    public void aCancelledPurchaseInPurchaseModeIsCountedTwice() throws Exception {
        // Builds the same kind of purchase-mode intent the player sends, with a campaign name that
        // must reach the analytics label.
        Intent buy = new Intent(RuntimeEnvironment.getApplication(), GifListActivity_.class)
                .putExtra("extra_buy", true).putExtra("extra_campaign_name", "Banner");
        GifListActivity activity = Robolectric.buildActivity(GifListActivity_.class, buy).setup().get();
        // before marks where this purchase's hits start in the tracker's recorded list.
        List<Map<String, String>> hits = ((AnalyticsApplication) activity.getApplication()).getTracker().hits;
        int before = hits.size();
        activity.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(-1005, "User cancelled."), null);
        // A cancel adds two hits in order: one in category Billing, then one in category Ads with
        // action cancel purchase and the campaign as its label.
        assertEquals(List.of("Billing", "Ads"), List.of(hits.get(before).get("category"), hits.get(before + 1).get("category")));
        assertEquals("cancel purchase", hits.get(before + 1).get("action"));
        assertEquals("Banner", hits.get(before + 1).get("label"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theMenusOpenTheStoreAndShareTheApp() {
        GifListActivity list = Robolectric.buildActivity(GifListActivity_.class).setup().get();
        GifPlayerActivity player = GifPlayerActivityTest.play(new Gif("http://localhost/a.gif", "a"), null);
        Uri store = Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Studio");
        // Discards the intent the list started during setup, so the next intent read comes from
        // the menu.
        shadowOf(list).getNextStartedActivity();
        // Each pair is the more-apps id then the share id; the list and player menus use
        // differently named ids, so the first id also selects which activity to click.
        for (int[] items : new int[][] {{R.id.moreApps, R.id.shareApp}, {R.id.more_apps, R.id.share_app}}) {
            android.app.Activity activity = items[0] == R.id.moreApps ? list : player;
            shadowOf(activity).clickMenuItem(items[0]);
            assertEquals(store, shadowOf(activity).getNextStartedActivity().getData());
            shadowOf(activity).clickMenuItem(items[1]);
            // The share intent comes wrapped in another intent; the text/plain share is the one
            // inside EXTRA_INTENT.
            Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("text/plain", share.getType());
            assertEquals("https://market.android.com/details?id=com.zaldavio.gifplayer", share.getStringExtra(Intent.EXTRA_TEXT));
        }
    }
}
