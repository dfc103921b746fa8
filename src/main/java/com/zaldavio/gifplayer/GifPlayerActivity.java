/*
 * Shows one GIF full screen and offers actions on it: share, save to Downloads, delete, plus ad
 * and app-promotion menu items. The GIF comes from one of three sources, tried in order in init:
 * the intent's data URI, an EXTRA_STREAM content URI, or a Gif extra passed by viewGif. On API 11
 * and later the layout's GifView is swapped for a GifDecoderView in the same slot; below that the
 * GifView itself plays the GIF. Sharing builds its intent on a background thread, may show a
 * custom icon chooser, then returns to the UI thread to close the progress dialog. The show-ads
 * preference is read in the background, and its value also controls whether the disable-ads menu
 * item is visible.
 */
package com.zaldavio.gifplayer;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.easytracker.Analytics;
import com.android.easytracker.AnalyticsTrackedActivity;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zaldavio.gifplayer.model.Gif;
import com.zaldavio.gifplayer.views.GifDecoderView;
import com.zaldavio.gifplayer.views.GifDecoderView_;
import com.zaldavio.gifplayer.views.GifView;
import com.zaldavio.gifplayer.views.IconListDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_gif_player)
@OptionsMenu(R.menu.gif_player)
public class GifPlayerActivity extends AnalyticsTrackedActivity {

	/**
	 * Passed both to the IconListDialog constructor and to finishActivity in onBackPressed.
	 */
	public static final int RESULT_CODE_SUCCESS = 10;
    /**
     * Request code used by viewGif when starting this activity for a result.
     */
    private static final int REQUEST_CODE_GIF_PLAYER_ACTIVITY = 6;
	public static final String EXTRA_GIF = "gif";
	public static final String EXTRA_SITE_TITLE = "site_title";
	
	@ViewById GifView gifView;
	@ViewById(R.id.adStub) ViewStub adStub;
	/**
	 * Written by showAds and read by onPrepareOptionsMenu; it stays false, so the item stays
	 * hidden, until the preference has been read.
	 */
	private boolean showDisableAds;
	/**
	 * Filled when another app sends a stream to this activity; used only when the intent carries
	 * no data URI.
	 */
	@Extra(Intent.EXTRA_STREAM) Uri contentURI; 
	@Extra(EXTRA_GIF) Gif gif;
	@Extra(EXTRA_SITE_TITLE) String siteTitle;
	/**
	 * Built up during init to describe how the GIF was loaded and shown, then sent to
	 * Analytics.trackView; for example, a file data URI on API 11+ with no site title gives
	 * "GifPlayerActivity View File GifDecoderView".
	 */
	String viewName;
	
	/**
	 * Attached to whichever view ends up playing the GIF, so tapping the GIF shows or hides the
	 * action bar.
	 */
	View.OnClickListener toggleActionBar = new View.OnClickListener() {
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onClick(View v) {
			// There is no action bar below API 11.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				return;
			ActionBar actionBar = getActionBar();
			if(actionBar.isShowing()){
				actionBar.hide();
			}else{
				actionBar.show();
			}
			
		}
	};
	
	
	/**
	 * Each resolved activity gets its own clone of the intent, so a later setPackage on one target
	 * leaves the others alone. The clone also keeps the action the intent had at this moment,
	 * which is how SEND_MSG targets keep SEND_MSG after share switches the action to ACTION_SEND.
	 */
	private static ArrayList<ShareTarget> getShareTargets(Intent intent, Activity context) {
		ArrayList<ShareTarget> shareTargets = new ArrayList<ShareTarget>();
		PackageManager pm = context.getPackageManager();
		// MATCH_DEFAULT_ONLY limits results to activities declaring CATEGORY_DEFAULT, the ones an
		// implicit startActivity can reach.
		List<ResolveInfo> resolves = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo target : resolves) {
			shareTargets.add(new ShareTarget((Intent) intent.clone(), target));
		}
		return shareTargets;
	}
	
	/**
	 * Lists each target with its app label and icon; tapping one sends that target's own intent.
	 */
	private static void showCustomChooser(final Activity context, final ArrayList<ShareTarget> shareTargets) {
		IconListDialog dialog = new IconListDialog(context, GifPlayerActivity.RESULT_CODE_SUCCESS);
		PackageManager pm = context.getPackageManager();
		for (ShareTarget shareTarget : shareTargets) {
			CharSequence title = shareTarget.target.loadLabel(pm);
			Drawable icon = shareTarget.target.activityInfo.loadIcon(pm);
			// The id is the target's position in the list, and onClick uses it to index
			// shareTargets. indexOf returns the first equal element, so the list order must not
			// change after the items are added.
			int id = shareTargets.indexOf(shareTarget);
			dialog.addItem(title, icon, id);
		}
		dialog.setOnClickListener(new IconListDialog.IconListDialogOnClickListener() {
			@Override public void onClick(int menuId) {
				ShareTarget target = shareTargets.get(menuId);
				Intent shareIntent = target.intent;    
				// Pinning the package makes startActivity go to the chosen app instead of any app
				// that matches.
				shareIntent.setPackage(target.target.activityInfo.packageName);
                context.sendBroadcast(shareIntent);
				context.startActivity(shareIntent);
			}
		});
		dialog.createMenu(context.getString(R.string.menu_share_gif)).show();
	}

	
	/**
	 * Picks one message at random from the resource array, so the array must not be empty, since
	 * nextInt(0) throws. A non-empty gif URL goes first on its own line: URL "u" and message "m"
	 * give "u\nm". The text goes into both sms_body and EXTRA_TEXT, so SMS apps and ordinary share
	 * targets both get it.
	 */
	private static Intent getIntentWithAdExtras(Context context, Gif gif){
		Intent i = new Intent();
		String[] shareMessages = context.getResources().getStringArray(R.array.share_media_viral_ad);
		int messagePosition = new Random(System.currentTimeMillis()).nextInt(shareMessages.length);
		String shareMessage = shareMessages[messagePosition];
		if(gif.url != null && !gif.url.isEmpty()){
			shareMessage = gif.url + "\n" + shareMessage;
		}
	    i.putExtra("sms_body", shareMessage); 
	    i.putExtra(Intent.EXTRA_TEXT, shareMessage);
	    return i;
	}
	
	
	public static void viewGif( Activity context, Gif gif, String siteTitle ){
		Intent intent = new Intent(context, GifPlayerActivity_.class);
		intent.putExtra(GifPlayerActivity.EXTRA_GIF, gif);
		intent.putExtra(GifPlayerActivity.EXTRA_SITE_TITLE, siteTitle);
		context.startActivityForResult(intent, REQUEST_CODE_GIF_PLAYER_ACTIVITY);
	}
	
	
	/**
	 * Runs off the UI thread. If any app handles SEND_MSG, the ACTION_SEND handlers are added
	 * after them and the custom chooser is used; otherwise the system chooser opens later in
	 * afterPrepareShare.
	 */
	@Background
    public void share(Activity context, Dialog dialog, Gif gif) {
		Intent shareIntent = getIntentWithAdExtras(context, gif);
		shareIntent.setType("image/gif");
		// Without a local file only the text is shared, with no stream attached.
		if(gif.file != null){
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(gif.file));
		}
	    // query targets for SEND_MSG first; if any exist, add the ACTION_SEND targets and show our own chooser
	    shareIntent.setAction("android.intent.action.SEND_MSG");
	    ArrayList<ShareTarget> shareTargets = getShareTargets(shareIntent, context);
        shareIntent.setAction(Intent.ACTION_SEND);
        if(shareTargets.size() > 0){
        	shareTargets.addAll(getShareTargets(shareIntent, context));
        	showCustomChooser(context, shareTargets);
        	// A null intent tells afterPrepareShare not to open the system chooser as well.
        	shareIntent = null;
        }
        afterPrepareShare(context, dialog, shareIntent);
    }
	
	@UiThread 
	void afterPrepareShare(Activity context, Dialog dialog, Intent shareIntent){
		// Closes the non-cancelable progress dialog that shareGifSelected showed, whichever path
		// share took.
		dialog.cancel();
		if(shareIntent != null) {
			try {
				context.startActivity(Intent.createChooser(shareIntent, context.getText(R.string.menu_share_gif)));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(context, R.string.unable_to_share, Toast.LENGTH_LONG).show();
			}
		}
	}
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // call before setContentView
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the screen awake while this activity is in front, so playback is not cut off by
        // the screen timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// These calls only ever make the items visible; their starting visibility comes from the
		// menu resource.
		if(gif.url != null){
			menu.findItem(R.id.saveGif).setVisible(true);
		}
		if(gif.file != null){
			menu.findItem(R.id.delete).setVisible(true);
		}
		menu.findItem(R.id.disable_ads).setVisible(showDisableAds);
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * For a content URI, the first row's "_data" column is taken as the file path; any other
	 * scheme treats the URI path as a file and loads it only if it is an existing regular file.
	 * Returns null when nothing was found; a failed query is logged, and " View Content" is still
	 * appended.
	 */
	private Gif loadFromData(Uri data) {
		Gif gif = null;
		if(data.getScheme().equals("content")){
			try{
				Cursor c = managedQuery(data, null, null, null, null);
				if (c.moveToFirst()) {
					gif = new Gif(new File(c.getString(c.getColumnIndex("_data"))));
				}
			}catch(Exception e){
				e.printStackTrace();
				Crashlytics.logException(e);
			}
			viewName += " View Content";
		}else{
			File file = new File(data.getPath());
			if(file != null && file.isFile()){
				Log.i("Gif File", file.getPath());
				gif = new Gif(file);
				viewName += " View File";
			}
		}
		return gif;
    }
	
	/**
	 * A null cursor falls back to the URI's own path. With no rows, or a failed column read,
	 * gifFile stays null, yet a Gif is still built from it.
	 */
	private Gif loadFromContentUri(){
		Cursor c = null;
		File gifFile = null;
		try{
			c = managedQuery(contentURI, null, null, null, null);
		}catch(Exception e){
			e.printStackTrace();
			Crashlytics.logException(e);
		}
		if(c != null){
			if (c.moveToFirst()) {
				try{
					gifFile = new File(c.getString(c.getColumnIndex("_data")));
				}catch(Exception e){
					e.printStackTrace();
					Crashlytics.logException(e);
				}
			}
		}else{
			gifFile = new File(contentURI.getPath());
		}

		Gif gif = new Gif(gifFile);
		viewName += " View Uri";
		
		return gif;
	}
	
    @AfterViews
    void init() {
    	// Must be set before the loaders append to it; otherwise the text would begin with "null".
    	viewName = GifPlayerActivity.class.getSimpleName();
		
		// Only in the last case, where the Gif extra from viewGif is kept, is up navigation turned
		// on.
		Uri data = getIntent().getData();
		if ( data != null ) {
			gif = loadFromData(data);
		} else if (contentURI != null) {
			gif = loadFromContentUri();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	    	// The decoder view takes the GifView's index and layout params and is added before the
	    	// GifView is removed, so the index is read while the old view still holds that slot.
	    	ViewGroup parent = (ViewGroup) gifView.getParent();
	    	GifDecoderView gifDecoderView = new GifDecoderView_(this);
	    	gifDecoderView.setOnClickListener(toggleActionBar);
	    	parent.addView(gifDecoderView, parent.indexOfChild(gifView), gifView.getLayoutParams());
	    	parent.removeView(gifView);
	    	gifDecoderView.playGif(gif);
	    	viewName += " GifDecoderView";
    	}else{
			gifView.setOnClickListener(toggleActionBar);
			gifView.setWebViewClient(new LoadWebViewClient());
			if(gif != null){
				gifView.setGif(gif);
			}else{
				Crashlytics.logException(new NullPointerException("GIF extra Was Empty"));
				Toast.makeText(this, R.string.failed_to_load_gif, Toast.LENGTH_LONG).show();
				finish();
			}
    		viewName += " WebView";
    	}
		
		
		// An empty title is treated like a missing one, so both the title bar and viewName are
		// left unchanged.
		if(siteTitle != null && ! siteTitle.equals("")){
			viewName += " " + siteTitle;
			setTitle(siteTitle);
		}
		
		Analytics.trackView(viewName);
		// A missing GIF is logged, reported with a toast and ends the activity; a missing title is
		// only logged.
		if(gif != null){
			if(gif.title != null){
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					getActionBar().setSubtitle(gif.title);
			}else{
				Crashlytics.logException(new NullPointerException("GIF title was null"));
			}
		}else{
			Crashlytics.logException(new NullPointerException("GIF was not loaded"));
			Toast.makeText(this, R.string.failed_to_load_gif, Toast.LENGTH_LONG).show();
			finish();
		}
		
		loadShowAdPreference();
		
    }
    
    /**
     * Reads the preference off the UI thread, then hands the value to showAds, which runs on the
     * UI thread.
     */
    @Background
    void loadShowAdPreference(){
    	AppPreferences_ preferences = new AppPreferences_(this);
    	showAds(preferences.showAds().get());
    }
    
    @UiThread
    void showAds(boolean showAds) {
    	if(showAds){
	    	// A ViewStub can be inflated only once, so this relies on showAds running once, from
	    	// init.
	    	adStub.inflate();
		    AdView adView = (AdView) findViewById(R.id.adView);
		    AdRequest adRequest = new AdRequest.Builder().addTestDevice(getString(R.string.test_device_ids)).build();
	    	adView.loadAd(adRequest);
	    	// Closing destroys the AdView and hides its container; showDisableAds keeps the menu
	    	// item visible.
	    	findViewById(R.id.closeAdButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((AdView) findViewById(R.id.adView)).destroy();
					findViewById(R.id.adViewContainer).setVisibility(View.GONE);
				}
			});
    	}
    	showDisableAds = showAds;
	}

    
	/**
	 * Queues a download of gif.url into the public Downloads folder and tells the user it started.
	 */
	@OptionsItem
	void saveGifSelected() {
		Analytics.trackEvent(AnalyticsConstants.CATEGORY_ACTIONBAR, AnalyticsConstants.ACTION_CLICK, "Save GIF", 0);

		String url = gif.url;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			url = url.replace("https:", "http:");
		}
		
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		
		String name = gif.getFileName();
		
		int nameLen = name.length();
		// Appends ".gif" unless the name is longer than four characters and already ends with it,
		// ignoring case: "cat" becomes "cat.gif", "cat.GIF" is kept, and ".gif" alone becomes
		// ".gif.gif".
		if (!(nameLen > 4 && name.substring(nameLen - 4, nameLen).equalsIgnoreCase(".gif"))) {
			name += ".gif";
		}
		
		request.setDescription(getString(R.string.downloading_file));
		request.setTitle(name);
		// Both calls exist only from API 11; the download is still queued on older versions
		// without them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    request.allowScanningByMediaScanner();
		    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		}
		
		// Creates the Downloads folder first, because setDestinationInExternalPublicDir throws
		// IllegalStateException if it is missing and cannot be made.
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
		
		DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		manager.enqueue(request);
		
		Toast.makeText(this, getString(R.string.download_started), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * After the default back handling, it finishes any activity started with this code and then
	 * kills the app's process.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finishActivity(RESULT_CODE_SUCCESS);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * The up button in the action bar takes the same path as back.
	 */
	@OptionsItem
	void home(){
		onBackPressed();
	}
	
	/**
	 * The dialog cannot be dismissed by the user; afterPrepareShare cancels it once share has
	 * finished.
	 */
	@OptionsItem
	void shareGifSelected() {
		ProgressDialog dialog = new ProgressDialog(this, 0);
		dialog.setMessage(getString(R.string.dialog_preparing_to_share));
		dialog.setCancelable(false);
    	dialog.show();
    	
		share(this, dialog, gif);
		Analytics.trackEvent(AnalyticsConstants.CATEGORY_ACTIONBAR, AnalyticsConstants.ACTION_CLICK, "Share GIF", 0);
	}
	
	/**
	 * Returns the first row's DATA column, or null when the query returns no cursor;
	 * cursor.moveToFirst is not checked before the read.
	 */
	public String getRealPathFromURI(Uri contentUri){
		String filePath = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
		int columnIndex;

		if (cursor != null) {
		          columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		          cursor.moveToFirst();
		          filePath = cursor.getString(columnIndex);
		          cursor.close();
		}
		return filePath;
	}
	
	@OptionsItem(R.id.disable_ads)
	public void onDisableAdsClicked(){
		GifListActivity.startPurchaseActivity(this, "GifPlayer ActionBar Disable Ads");
	}
	
	@OptionsItem(R.id.delete)
	void deleteGif(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setTitle("Delete");
		alert.setMessage("Are you sure you want to delete this gif?");
		
		// Deletes through the content resolver, then leaves by way of onBackPressed, which also
		// ends the process.
		alert.setPositiveButton("yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton){
				gif.delete(getContentResolver());
				onBackPressed();
			}
		});
		
		alert.setNegativeButton("no", null);
		alert.show();
	}
	
	@OptionsItem(R.id.more_apps)
	void moreApps(){
		Analytics.trackEvent(AnalyticsConstants.CATEGORY_ACTIONBAR, AnalyticsConstants.ACTION_CLICK, "More apps", 0);
		Intent moreAppsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Studio"));
		startActivity(moreAppsIntent);
	}
	
	@OptionsItem(R.id.share_app)
	void shareApp(){
		Analytics.trackEvent(AnalyticsConstants.CATEGORY_ACTIONBAR, AnalyticsConstants.ACTION_CLICK, "Share app", 0);
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this app");
		// The link is built from this app's package name.
		shareIntent.putExtra(Intent.EXTRA_TEXT, "https://market.android.com/details?id=" + getPackageName());
		startActivity(Intent.createChooser(shareIntent, "Share " + getResources().getText(R.string.app_name)));
	}
    
    /**
     * Pairs a resolved activity with its own copy of the share intent.
     */
    static class ShareTarget {
		final Intent intent;
		final ResolveInfo target;

		public ShareTarget(Intent intent, ResolveInfo target) {
			this.intent = intent;
			this.target = target;
		}
	}
    
    /**
     * Used only on the GifView path below API 11. It shows an indeterminate progress bar while a
     * page loads and hides it when loading ends. Returning false from shouldOverrideUrlLoading
     * keeps navigation inside the WebView.
     */
    private class LoadWebViewClient extends WebViewClient {
		
		@Override
		public void onPageFinished(WebView view, String url) {
			setProgressBarVisibility(false);
			super.onPageFinished(view, url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			setProgressBarIndeterminate(true);
			setProgressBarVisibility(true);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return false;
		}
	}
    
}
