package uk.org.pritato.zipit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class MainActivity extends BaseActivity implements CordovaInterface {
    
    private static final String TAG = "MainActivity";
    private static final String START_URL = "ZipitStartUrl";
    private static final String SPLASH_SHOWN = "ZipitSplashShown";

    private CordovaWebView mWebView;
	private CordovaWebView mNavWebView;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private boolean mAlreadyAutoShownNav = false;
	private final Analytics mAnalytics = new Analytics(this);
	private Dialog mSplashScreen;
	private boolean mSplashShown = false;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The restored flag stops the splash from reappearing after a rotation.
        if (savedInstanceState != null) {
        	mSplashShown = savedInstanceState.getBoolean(SPLASH_SHOWN, false);
        }
        
        // The splash is a dialog, so it is shown before the layout is set and floats above it once
        // that appears.
        showSplash();
        
        setContentView(R.layout.activity_main);
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setLogo(R.drawable.logo);
        
		mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		mDrawerToggle = new ActionBarDrawerToggle(
	            this,                  /* host Activity */
	            mDrawerLayout,         /* DrawerLayout object */
	            R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
	            R.string.drawer_open,  /* "open drawer" description for accessibility */
	            R.string.drawer_close  /* "close drawer" description for accessibility */
	            ) {
	        @Override
	        public void onDrawerClosed(View view) {
	        }

	        @Override
	        public void onDrawerOpened(View drawerView) {
	        }
	    };
	    mDrawerLayout.setDrawerListener(mDrawerToggle);
	    
	    // Set up the nav webview.
	    mNavWebView = (CordovaWebView)findViewById(R.id.nav_web_view);
	    mNavWebView.setWebViewClient(new WebViewClient() {
	    	
	    	@Override
	    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    		// Record the navigation event for this page.
				String path = Uri.parse(url).getPath();
	    		// The leading "/" is dropped, so "/help.html" is tracked as "help.html". The path
	    		// needs at least one character.
	    		mAnalytics.track(path.substring(1), null);
	    		
	    		// Tell the main app view to load it.
	    		mWebView.loadUrl("javascript:location.hash = '#" + path + "';");
	    			  
				// Hide the nav drawer.
				mDrawerLayout.closeDrawers();
				
				return true;  // the main webview shows the page instead
	    	}
	    });
	    
	    // Load the html.
	    mNavWebView.loadUrl("file:///android_asset/www/navigation.html");

	    // Set up the main webview.
        mWebView = (CordovaWebView) findViewById(R.id.web_view);
        mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean result = true; 
				Uri uri = Uri.parse(url);
				String scheme = uri.getScheme();

				boolean startActivity = false;
				
				if (scheme.equals("zipit")) {
					/* zipit links have a number of different "hosts" for 
					 * different game features. */
					String host = uri.getHost();
					if (host.equals("facebook")) {
						Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
						String facebookUrl = "fb://profile/100000000000000";
						facebookIntent.setData(Uri.parse(facebookUrl));
						
						// Does the app exist?
						if (!isIntentAvailable(facebookIntent)) {
							// Open a media page in the browser.
							facebookIntent.setData(Uri.parse("http://m.facebook.com/ExamplePage"));
						}
						
						startActivity(facebookIntent);
					}
					else if (host.equals("addtocontacts")) {
						Intent contactIntent = new Intent(Intent.ACTION_INSERT);
						contactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
						contactIntent.putExtra(ContactsContract.Intents.Insert.NAME,
								MainActivity.this.getString(R.string.contact_name));
						contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE,
								MainActivity.this.getString(R.string.contact_number));
						
						MainActivity.this.startActivity(contactIntent);
					}
					else if (host.equals("removesplash")) {
						removeSplash();
					}
					else if (host.equals("analytics")) {
						// Send an event.
						mAnalytics.track(uri.getPath().substring(1), null);
					}
					else {
						// Unknown zipit hosts are handed to the system as a view intent.
						startActivity = true; 
					}
				}
				// send http, https and tel links directly to other apps
				else if (scheme.equals("http") ||
						scheme.equals("https") ||
						scheme.equals("tel")) {
					startActivity = true;
				}
				else {
					// Let the webview deal with it.
					result = super.shouldOverrideUrlLoading(view, url);
				}
				
				if (startActivity) {
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					MainActivity.this.startActivity(intent);
				}
					
				return result;
			}
        	
        });
        
        // On API 15 start without the gallery route.
        String startUrl = "file:///android_asset/www/index.html#/gallery";
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
        	startUrl = "file:///android_asset/www/index.html";
        }

        /* Restoring saved state, e.g. after a screen orientation change. */
        if (savedInstanceState != null) {
        	// The saved URL replaces the start URL, including its hash route, so the user returns
        	// to the same page.
        	startUrl = savedInstanceState.getString(START_URL);
        }
        
        mWebView.loadUrl(startUrl);
    }
    
    /**
     * Remembers the current page and whether the splash screen was shown.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putString(START_URL, mWebView.getUrl());
    	outState.putBoolean(SPLASH_SHOWN, mSplashShown);
    }

    public Activity getActivity() {
        return this;
    }

    public ExecutorService getThreadPool() {
        return null;
    }

    public Object onMessage(String id, Object data) {
        return null;
    }

    private boolean isIntentAvailable(Intent intent) {
        final PackageManager packageManager = getPackageManager();
		List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // True when at least one activity accepts the intent with the default category.
        return list.size() > 0;
    }
    
    @Override
    public void onBackPressed() {
    	// With the drawer closed, back leaves at once rather than going through the default
    	// handling.
    	if (!mDrawerLayout.isDrawerOpen(Gravity.START)) {
    		// Leave the activity.
    		finish();
    	}
        else {
            mDrawerLayout.closeDrawer(Gravity.START);
        }
    }

	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
	}

	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes home taps to open and close the drawer.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Loads and displays the splash screen, once per session.
	 */
	private void showSplash() {
		
		if (!mSplashShown) {
			// The session flag is consulted only when saved state did not already say the splash
			// was shown, so the splash appears at most once per process.
			mSplashShown = SessionState.getInstance().getSplashScreenShown();
    	}
    
    	if (!mSplashShown) {
			
			mSplashScreen = new Dialog(this, R.style.SplashScreenTheme);
			mSplashScreen.setContentView(R.layout.dialog_splash);
			// Back cannot dismiss the splash; only removeSplash does.
			mSplashScreen.setCancelable(false);
			mSplashScreen.show();
			mSplashShown = true;
			
			SessionState.getInstance().setSplashScreenShown(mSplashShown);
	        
       }
		
		
	}
    
	private void removeSplash() {
		// This is a no-op when this instance never showed the splash, for example after a
		// rotation, so the drawer is not auto-opened then either.
		if (mSplashScreen != null) {
			Handler handler = new Handler(Looper.getMainLooper());
			
			/*
			 * Remove after any fade-out transition completes. There's no way to
			 * trigger a callback for when this completes so we need a crude
			 * "sleep" to balance any delays.
			 */
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// Runs on the main thread 250 ms after the request. The field is cleared so a
					// later request does nothing.
					mSplashScreen.dismiss();
					mSplashScreen = null;
				}
			}, 250);
			
			/*
			 * Slide open the drawer automatically after the dialog can't possibly
			 * be visible.
			 */ 
			if (!mAlreadyAutoShownNav) {
				// The 1000 ms delay is well past the 250 ms dismissal, so the drawer slides out
				// only after the splash has gone.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						mDrawerLayout.openDrawer(Gravity.START);
					}
					
				}, 1000);
			}
		}
	}

}
