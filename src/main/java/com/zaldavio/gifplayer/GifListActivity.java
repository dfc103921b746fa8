/*
 * Main screen. It loads GIF images from the media store through a CursorLoader, hands each cursor
 * to a grid fragment, and manages a banner ad and the in-app purchase that removes it. onCreate
 * starts billing setup and preference loading in the background, launches the ad-context activity,
 * and starts the loader. Billing setup then queries the inventory. setShowAds records whether the
 * ad-free item is owned and marks purchase data loaded, and only after that can updateUi add or
 * remove the banner. When launched with the buy extra, the purchase flow starts right after setup
 * and the activity finishes when it ends.
 */
package com.zaldavio.gifplayer;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.easytracker.Analytics;
import com.android.easytracker.AnalyticsTrackedFragmentActivity;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.google.android.gms.ads.AdView;
import com.zaldavio.ads.AdMobActivity;
import com.zaldavio.gifplayer.fragments.GifGridFragment;
import com.zaldavio.gifplayer.fragments.GifGridFragment_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_gif_list) 
public class GifListActivity extends AnalyticsTrackedFragmentActivity
		implements Loader.OnLoadCompleteListener<Cursor> {

	/**
	 * Extra keys that AndroidAnnotations reads into the buying and campaignName fields.
	 */
	private static final String EXTRA_BUY = "extra_buy";
	private static final String EXTRA_CAMPAIGN_NAME = "extra_campaign_name";

	// If this is set, Activity should buy upon loading.
	@Extra(EXTRA_BUY)
	boolean buying = false;
	
	// If set, this was an Activity created by an ad click.
	@Extra(EXTRA_CAMPAIGN_NAME)
	String campaignName;

	/**
	 * Created by loadCursor during onCreate; onDestroy unregisters and resets it.
	 */
	private CursorLoader cursorLoader;
	/**
	 * True between onSaveInstanceState and onRestoreInstanceState. During that time onLoadComplete
	 * adds no fragment, because committing a transaction after state is saved throws.
	 */
	private boolean hasSavedInstanceState = false;
	
	// Debug tag, for logging
	static final String TAG = "GIF_VIEWER";

	/**
	 * Called from ad click. Starts this activity, specifying the purchase flow.
	 * @param context the calling context
	 * @param campaignName Google Analytics campaign name (name of ad)
	 */
	public static void startPurchaseActivity(Context context, String campaignName) {
		// Targets the generated GifListActivity_ subclass, which injects the extras into the
		// annotated fields.
		Intent intent = new Intent(context, GifListActivity_.class);
		intent.putExtra(EXTRA_CAMPAIGN_NAME, campaignName);
		// With this flag set, setupIAB launches the purchase as soon as billing setup succeeds.
		intent.putExtra(EXTRA_BUY, true);
		context.startActivity(intent);
    }

	// Whether ads should be shown (false once the ad-free upgrade is owned).
	public static boolean mShowAds = true;
	/**
	 * Also marks purchase data as loaded, which is the only thing that lets updateUi act. It then
	 * queues a write of the value to the stored preference.
	 */
	private synchronized void setShowAds(boolean showAds) {
		mIsPurchaseDataLoaded = true;
		mShowAds = showAds;
		setShowAdsPref(showAds);
	}

    /**
     * Non-null only while a banner exists. updateUi and removeAds check it so a banner is never
     * added twice or destroyed twice.
     */
    private AdView adView;
	/**
	 * Stays null until loadPreferences hands it over, so earlier setShowAdsPref calls write
	 * nothing.
	 */
	AppPreferences_ appPreferences;
	
	@ViewById
	LinearLayout adViewContainer;
	@ViewById
	LinearLayout linearLayout;
	@ViewById
	Button closeAdButton;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // Indeterminate progress bar
	    requestWindowFeature(Window.FEATURE_PROGRESS);
	    // Returns at once; results arrive later through the billing listeners.
	    setupIAB();
	    
	    // Without this, AdMobActivity.getAd returns null and updateUi attaches no banner.
	    AdMobActivity.startAdMobActivity(this);
	    
	    // Registers this activity as the listener and starts the query; each result arrives in
	    // onLoadComplete.
	    loadCursor();
	    loadPreferences();
	    
    }
    
    @Background
    void loadPreferences() {
    	// Built on a background thread and then passed to the UI thread for assignment.
    	AppPreferences_ appPreferences = new AppPreferences_(this);
    	setAppPreferences(appPreferences);
    }
	
	@UiThread
	void setAppPreferences(AppPreferences_ appPreferences) {
    	this.appPreferences = appPreferences;
    	// Writes the current flag again. This covers any setShowAds call that ran before the
    	// preferences existed and was skipped.
    	setShowAdsPref(mShowAds);
	}

    @Background
    void setShowAdsPref(boolean showAds) {
    	// Null until setAppPreferences runs; a skipped value is written later by
    	// setAppPreferences.
    	if (appPreferences != null)
    		appPreferences.showAds().put(showAds);
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The item may be absent from the menu. When it exists, it is hidden once ads are off.
		MenuItem item = menu.findItem(R.id.disable_ads);
		if (item != null)
			item.setVisible(mShowAds);
		return super.onPrepareOptionsMenu(menu);
	}
	
	/** Accepts every purchase; the developer payload is not checked. */
	private boolean verifyDeveloperPayload(Purchase p) {
		return true;
	}

	public void swapFragments(Fragment fragment) {
    	// The up arrow lets home() pop the transaction committed below.
    	getActionBar().setDisplayHomeAsUpEnabled(true);
    	FragmentTransaction transaction = getFragmentManager().beginTransaction();
    	transaction.replace(R.id.fragmentHolder, fragment);
    	// Putting the transaction on the back stack lets home() and the back button restore the
    	// previous fragment.
    	transaction.addToBackStack(null);
    	transaction.commit();
	}


    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
    	// A null cursor or a finishing activity returns with no change.
    	if (cursor == null || isFinishing()) {
    		return;
    	}
		FragmentManager fm = getFragmentManager();
		// An existing grid fragment, found by its tag, only gets the new cursor, so a reload does
		// not stack fragments.
		Fragment gridFragment = fm.findFragmentByTag("grid");
		if (gridFragment != null) {
			((GifGridFragment)gridFragment).setCursor(cursor);
		}
		else {
			gridFragment = new GifGridFragment_();
			((GifGridFragment)gridFragment).setCursor(cursor);
			// After state is saved, the new fragment gets its cursor but is not added.
			if (!hasSavedInstanceState) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(R.id.fragmentHolder, gridFragment, "grid");
				ft.commit();
			}
		}
		// Runs after every load so the banner matches the latest purchase data.
		updateUi();
    }
    
	@Override 
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    hasSavedInstanceState  = true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    hasSavedInstanceState = false;
	}
	
	@Background
	void setupIAB() {

	    String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArTkfzkbKqfIPT/3aDrkXHac5hpN3Zdo3dg88zR9xbkUKYx7fFhw4udYiPjq3UszKX6xnZY54A2KISBs2WrwawlW6O3t/k+8ldGV7tFDY7+jTmGSgfV4xQ4Hll3hdNVMkJV+1xeb1dIh1UF116qqGKqKiVKbaUUnArj/NF73ADdauQidbasVxmVbGD7N036AySWiFN6Bohc4otYwbT4I6uTHrMzXjoO/UQuyRIeekdBsO8IiRw86TynGUNARWoMzrVoox9Bi8i05szujm+VK5ZxGOmic0bt79TECffdTSIwSjwJPHUKEGDgNspQeR+ZeKj5Bcp8lha6gLzc0KTb4auQIDAQAB";

	    // Create the helper, passing it our context and the public key to verify signatures with
	    Log.d(TAG, "Creating IAB helper.");
	    // Created on a background thread, so mHelper is null for a while after onCreate; onDestroy
	    // disposes it only when set.
	    mHelper = new IabHelper(this, base64EncodedPublicKey);

	    // Debug logging is disabled.
	    mHelper.enableDebugLogging(false);

	    // Start setup. This is asynchronous and the specified listener
	    // will be called once setup completes.
	    Log.d(TAG, "Starting setup.");
	    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	    	public void onIabSetupFinished(IabResult result) {
	    		Log.d(TAG, "Setup finished.");

	    		// A setup failure turns ads off, the same as owning the upgrade. It also skips
	    		// both the requested purchase and the inventory query.
	    		if (!result.isSuccess()) {
	    			// Oh no, there was a problem.
	    			setShowAds(false);
	    			updateUi();
	    			complain("Problem setting up in-app billing: " + result);
	    			return;
	    		}
	    		if (buying) {
	    			// buyFromBackground is annotated to run on the UI thread, so the purchase flow
	    			// starts there while the inventory query goes ahead.
	    			buyFromBackground();
	    		}

	    		// IAB is fully set up. Now, let's get an inventory of stuff we own.
	    		Log.d(TAG, "Setup successful. Querying inventory.");
	    		mHelper.queryInventoryAsync(mGotInventoryListener);
	    	}
	    });
	}
	
	@AfterViews
	void init() {
		// Runs after the views are injected, and shows the indeterminate window progress bar
		// requested in onCreate.
		setProgressBarIndeterminate(true);
		setProgressBarVisibility(true);
	}

	@UiThread
	void buyFromBackground() {
		onDisableAdsClicked();
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				// setShowAds is not called on this path, so purchase data stays unloaded and
				// updateUi adds no banner.
				complain("Failed to query inventory: " + result);
				updateUi();
				return;
			}

			Log.d(TAG, "Query inventory was successful.");
			
			/*
			 * Check for items we own. Notice that for each purchase, we check
			 * the developer payload to see if it's correct! See
			 * verifyDeveloperPayload().
			 */

			// Do we own the ad-free upgrade?
			Purchase adsPurchase = inventory.getPurchase(SKU_ADFREE);
			// Ads stay on unless an ad-free purchase exists and passes verifyDeveloperPayload. For
			// example, with no purchase the argument is true and ads show.
			setShowAds(adsPurchase == null || !verifyDeveloperPayload(adsPurchase));
			Log.d(TAG,
					"User is " + (mShowAds ? "Ad Laden" : "Ad Free"));
					
			updateUi();
			
			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		}
	};

	/**
	 * Runs on the UI thread and does nothing until setShowAds has marked purchase data loaded. So
	 * the banner never appears before ownership is known.
	 */
	@UiThread
	void updateUi() {
		// Do we have the ads?
		if (!mIsPurchaseDataLoaded)
			return;
		
		// With ads on, a banner is built only when none exists, so repeated calls add at most one.
		if (mShowAds && adView == null) {
			adView = AdMobActivity.addAd(adViewContainer);
			// The close button removes the banner from this screen only; mShowAds and the stored
			// preference are not changed.
			closeAdButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					removeAds();
				}
			});
		} else if (!mShowAds){
			// Ads off, after a purchase or a billing setup failure, removes any banner.
			removeAds();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The banner is destroyed and the helper disposed. The loader is unregistered before it is
		// reset, so no later cursor reaches this activity.
		removeAds();
		if (mHelper != null)
			mHelper.dispose();
		cursorLoader.unregisterListener(this);
		cursorLoader.reset();
	}

	private void removeAds() {
		if (adView != null) {
			// Removes the whole container, close button included, from the layout before
			// destroying the ad. Clearing adView lets updateUi build a new one.
			linearLayout.removeView(adViewContainer);
			adView.destroy();
			adView = null;
		}
	}

	@UiThread
	void complain(String message) {
		// Runs on the UI thread because alert builds a dialog and is not annotated itself.
		Log.e(TAG, "**** Billing Error: " + message);
		alert("Error: " + message);
	}

	void alert(String message) {
		// A dialog on this activity with one OK button that only dismisses it.
		new AlertDialog.Builder(this).setMessage(message).setNeutralButton(android.R.string.ok, null).show();
	}
	
	@OptionsItem
	void home () {
		// Pops the transaction pushed by swapFragments; with an empty back stack nothing changes.
		getFragmentManager().popBackStackImmediate();
	}
	
	
	// The helper object
	IabHelper mHelper;

	// Callback when purchase completed.
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				// Every failure shows the error. Cancellations are also tracked for billing, and
				// for ads too when the purchase came from an ad. An ad-started activity then
				// finishes.
				complain("Error purchasing: " + result);
				// -1005: the user cancelled the purchase
				if (result.getResponse() == -1005) {
					Analytics.trackEvent(AnalyticsConstants.CATEGORY_BILLING, AnalyticsConstants.ACTION_CANCEL_PURCHASE,
		            		campaignName, 0);
					if (buying)
						Analytics.trackEvent(AnalyticsConstants.CATEGORY_ADS, AnalyticsConstants.ACTION_CANCEL_PURCHASE,
		            		campaignName, 0);
				}
				if (buying)
					finish();
				return;
			}
			// Takes the same exit as a failure: show the error and, if started from an ad, finish.
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				if (buying)
					finish();
				return;
			}

			Log.d(TAG, "Purchase successful.");

			// Only the ad-free SKU is handled; a purchase of any other SKU ends with nothing done.
			if (purchase.getSku().equals(SKU_ADFREE)) {
				// bought the Ad removal
				Analytics.trackEvent(AnalyticsConstants.CATEGORY_BILLING, AnalyticsConstants.ACTION_COMPLETE_PURCHASE,
	            		campaignName, 139);
				if (buying)
					Analytics.trackEvent(AnalyticsConstants.CATEGORY_ADS, AnalyticsConstants.ACTION_COMPLETE_PURCHASE,
	            		campaignName, 0);
	    		Log.d(TAG, "Purchase is Ad Free upgrade. Congratulating user.");
	    		alert("Thank you for upgrading!");
			    // Turns ads off and stores the preference; updateUi then removes the banner.
			    setShowAds(false);
			    updateUi();
				if (buying)
					finish();
			}
		}
	};
	

	/**
	 * Request code for the purchase flow. onActivityResult hands every result to mHelper first.
	 */
	static final int RC_REQUEST = 10201;

	static final String SKU_ADFREE = "ad_free";
	/**
	 * Written only by setShowAds and never reset; updateUi ignores calls while it is false.
	 */
	private boolean mIsPurchaseDataLoaded;

	@OptionsItem(R.id.disable_ads)
	public void onDisableAdsClicked() {
		Log.d(TAG, "Disable Ads clicked.");

		String payload = "";

		Log.d(TAG, "Launching purchase flow for Ad removal.");
		// Opens the store purchase screen. The outcome comes back through onActivityResult to
		// mPurchaseFinishedListener.
		mHelper.launchPurchaseFlow(this, SKU_ADFREE, RC_REQUEST,
				mPurchaseFinishedListener, payload);
	}
	
	@OptionsItem(R.id.moreApps)
	void moreApps() {
		// The click is tracked before the store page opens.
		Analytics.trackEvent(AnalyticsConstants.CATEGORY_ACTIONBAR, AnalyticsConstants.ACTION_CLICK, "More apps", 0);
		Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Studio"));
		startActivity(marketIntent);
	}
	
	@OptionsItem(R.id.shareApp)
	void shareApp() {
		Analytics.trackEvent(AnalyticsConstants.CATEGORY_ACTIONBAR, AnalyticsConstants.ACTION_CLICK, "Share app", 0);
		Intent intent = new Intent(Intent.ACTION_SEND);

		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "Check out this app");
		intent.putExtra(Intent.EXTRA_TEXT, "https://market.android.com/details?id=" + getPackageName());
		// Shows a chooser titled with the app name; the shared text links to this package's store
		// listing.
		startActivity(Intent.createChooser(intent, "Share " + getResources().getText(R.string.app_name)));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// Results that mHelper does not handle go to the superclass.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	/* Our content select query. It retrieves GIF images only, sorted by bucket and then by date added, newest first. */
	private void loadCursor() {
		// The single argument bound to the ? in SELECTION, so only rows whose MIME type is exactly
		// image/gif match.
		final String[] mimes = { "image/gif" };

		final String[] PROJECTION = {
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.TITLE,
				MediaStore.Images.Media.SIZE,
				MediaStore.Images.Media.MIME_TYPE,
				MediaStore.Images.Media.BUCKET_ID };

		final String SELECTION = MediaStore.Images.Media.MIME_TYPE + " = ?";
		// Bucket ID is the primary sort key, so all GIFs of one bucket come out together.
		final String SORTORDER = MediaStore.Images.Media.BUCKET_ID + ", " + MediaStore.Images.Media.DATE_ADDED + " DESC";
		cursorLoader = new CursorLoader(
				this,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				PROJECTION,
				SELECTION,
				mimes,
				SORTORDER);
		/* Deliver data set changes at most once every 5 seconds. */
		cursorLoader.setUpdateThrottle(5000);
		// Registered with id 6. onLoadComplete takes every result without checking the id.
		cursorLoader.registerListener(6, this);
		// The loader is started directly, not through a LoaderManager, so onDestroy must
		// unregister and reset it itself.
		cursorLoader.startLoading();
	}

}
