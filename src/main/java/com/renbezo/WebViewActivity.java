/*
 * Shows one web page in an activity, configured by intent extras for the URL, an optional
 * delegate, URL hiding and modal back behaviour. onCreate wires the web view's clients to a
 * progress bar and status text and forwards page events to the delegate. Until the first load,
 * onResume reads the extras and hands the URL to initWithURL, which stores it and posts LOAD_URL
 * to the handler. The handler's loadURL copies the current user's cookies into the shared cookie
 * store, loads the page and sets loaded. Back presses walk the web view's history unless the
 * screen is modal.
 */
package com.renbezo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.renbezo.model.User;
import com.renbezo.util.ViewUtilities;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.cookie.Cookie;

public class WebViewActivity extends BaseActivity {
	
	/**
	 * Intent extra keys read in onResume: EXTRA_URL names the page to load and
	 * EXTRA_WEBVIEW_DELEGATE a parcelable WebViewDelegate that receives page events.
	 */
	public final static String EXTRA_URL = "url";
	public final static String EXTRA_WEBVIEW_DELEGATE = "webview-delegate";
	
	/**
	 * Boolean; whether or not URLs should be shown to the endusers.
	 */
	public final static String EXTRA_HIDE_URLS = "hide-urls";
	
	/**
	 * Boolean; whether or not the view should be interpreted as "modal", i.e.,
	 * the back button wouldn't work.
	 */
	public final static String EXTRA_IS_MODAL = "is-modal";
	
	final static String TAG = "WebView";
	final static int LOAD_URL = 1;
	
	protected WebView webView;
	
	protected String url;
	protected WebViewDelegate delegate;
	/**
	 * Layout inflated in onCreate; it must hold the web view, a ProgressBar with
	 * android.R.id.progress and the loading_msg TextView, which onCreate uses without null checks.
	 */
	protected int layoutId = R.layout.webview;
	/**
	 * Set by loadURL after the first load; while true, onResume no longer reads the URL or
	 * delegate from the intent, so returning to the activity does not reload the page.
	 */
	boolean loaded = false;
	boolean hideURLs = false;
	boolean isModal = false;
	String defaultStatusMessage = null;
	
	ProgressBar progressBar;
	TextView loadingMsg;
	View[] toolbarItems;
	
	/**
	 * Created with the activity on the main thread, so LOAD_URL messages run loadURL there on a
	 * later pass of the looper; other message codes are ignored.
	 */
	final Handler handler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			if (msg.what == LOAD_URL) {
				loadURL();
			}
		}		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
		
	    progressBar = (ProgressBar)findViewById(android.R.id.progress);
	    loadingMsg = (TextView)findViewById(R.id.loading_msg);
	    defaultStatusMessage = getString(R.string.web_view_loading_msg);

		// configure web view
		webView = (WebView)findViewById(R.id.webview);
		webView.setVerticalScrollbarOverlay(true);
		webView.setHorizontalScrollbarOverlay(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setJavaScriptEnabled(true); // @todo review this
		webView.setWebViewClient(new WebViewClient() {
	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
	            super.onPageStarted(view, url, favicon);	            
	            // With hideURLs set, the status text shows the fixed loading string instead of the
	            // address being opened.
	            showStatus(hideURLs ? defaultStatusMessage : url);
	            if (delegate != null)
	            	delegate.onPageStarted(view, url, favicon);
	        }
	        
	        @Override
	        public void onPageFinished(WebView view, String url) {
	            super.onPageFinished(view, url);
	            hideStatus();	            
	            if (delegate != null)
	            	delegate.onPageFinished(view, url);
	        }
	        
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	// Without a delegate, returning false lets the web view follow every link itself.
	        	return (delegate != null ? delegate.shouldOverrideUrlLoading(view, url) : false);
	        }	        
		});       
	    webView.setWebChromeClient(new WebChromeClient() {
	        @Override
	        public void onProgressChanged(WebView view, int progress) {
	            progressBar.setProgress(progress);
	        }
	    });	
	}

    @Override
    public void onNewIntent(Intent intent) {
            super.onNewIntent(intent);
            // Replacing the stored intent lets onResume read the new extras; once loaded is true,
            // only the hide-URL and modal flags take effect from it.
            setIntent(intent);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			// Each flag keeps its current value when its extra is absent.
			hideURLs = extras.getBoolean(EXTRA_HIDE_URLS, hideURLs);
			isModal = extras.getBoolean(EXTRA_IS_MODAL, isModal);
		}
		
		if (!loaded && extras != null) {
			if (extras.containsKey(EXTRA_WEBVIEW_DELEGATE))
				delegate = (WebViewDelegate)extras.getParcelable(EXTRA_WEBVIEW_DELEGATE);
			
			if (delegate != null)
				delegate.setActivity(this);
			
			String newUrl = extras.getString(EXTRA_URL);
			
			if (newUrl != null)
				initWithURL(newUrl);
		}
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (webView != null)
			webView.stopLoading();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (webView != null)
			ViewUtilities.unbindReferences((View)webView.getParent());
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {		
		boolean result = false;
		
        switch (item.getItemId()) {			
        
        // back home
        case android.R.id.home: 
            Intent intent = new Intent(this, DashboardActivity.class);
            // CLEAR_TOP returns to an existing dashboard instance and removes the activities above
            // it instead of stacking a new one; this activity then finishes.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            result = true;
            break;

        default:
            result = super.onOptionsItemSelected(item);
		}
		
		return result;
    }
	
	   
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the web view's history while there is an earlier page, and falls
        // through to the superclass handling only at the first page.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // a modal view swallows the back key
            if (!isModal) {
                if (webView != null && webView.canGoBack())
                    webView.goBack();            
                else
                    return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
		
		return true;
    }

	
    /**
     * A null message leaves the text view untouched, so only the progress bar changes.
     */
    protected void showStatus(String message) {
    	progressBar.setVisibility(View.VISIBLE);
    	if (message != null) {
    		loadingMsg.setText(message);
    		loadingMsg.setVisibility(View.VISIBLE);
    	}
    }

    protected void hideStatus() {
    	progressBar.setVisibility(View.GONE);
    	loadingMsg.setVisibility(View.GONE);
    }
	
	
	public void setHideURLs(boolean hide) {
		hideURLs = hide;
	}
	

	/**
	 * Cookies are set before loadUrl so the first request already carries them. An exception from
	 * loadUrl is only logged, and loaded is still set, so resuming does not retry the load.
	 */
	void loadURL() {
        if (webView != null) {
        	setCookies();
			try {
				webView.loadUrl(url);	
			} 
			catch (Exception e) {
				Log.e(TAG, "Error parsing/loading URL", e);				
			}			
				        
	        loaded = true;
        }
	}
	
	protected void initWithURL(String newUrl) {
        url = newUrl;        
        // Loading is deferred through the handler rather than done inline, so it runs after the
        // current lifecycle callback returns.
        handler.sendEmptyMessage(LOAD_URL);
	}
	
	void setCookies() {
		// Clears expired and session cookies, then copies each of the current user's cookies into
		// the web view store; nothing happens without a user or with an empty list.
		User currentUser = User.currentUser();
		
		if (currentUser != null) {
			List<Cookie> cookies = currentUser.cookies;
			
			if (cookies != null && cookies.size() != 0) {
				CookieSyncManager cookieSyncMgr = CookieSyncManager.createInstance(this); 
				CookieManager cookieManager = CookieManager.getInstance(); 
	
				cookieManager.removeExpiredCookie();
				cookieManager.removeSessionCookie();
	
				StringBuilder sb = new StringBuilder();
				
				// iterate over a copy of the list
				if (cookies instanceof LinkedList<?>) {
					LinkedList<?> llCookies = (LinkedList<?>)cookies;
					// The clone is shallow: the list is new but the Cookie objects are shared.
					cookies = (List<Cookie>)llCookies.clone();
			    } 
 
				for (int i = 0, len = cookies.size(); i < len; i++) {
					Cookie cookie = cookies.get(i);
					
					// Example: a cookie named sid with value abc and no expiry date becomes
					// "sid=abc; expires=" followed by the GMT time 7,200,000 ms (two hours) ahead,
					// stored under the cookie's domain.
					sb.append(cookie.getName()).append('=').append(cookie.getValue());
					
					// @todo review cookie expiration policy
					Date expiry = cookie.getExpiryDate();
					
					if (expiry == null) {
						// expires 2 hours from "now"
						expiry = new Date(System.currentTimeMillis() + (1000 * 60 * 60 * 2)); 
					}
					
					if (expiry != null)						
						sb.append("; expires=").append(expiry.toGMTString());
					
					cookieManager.setCookie(cookie.getDomain(), sb.toString());								

					// Clearing the builder keeps each cookie string to its own name, value and
					// expiry.
					sb.setLength(0);
				}	
				
				// Flushes the cookie changes from memory to persistent storage.
				cookieSyncMgr.sync();
			}
		}
	}
	
	/**
	 * Logs the back/forward list for debugging: each entry's URL with its original URL in
	 * brackets, and the current entry prefixed with an asterisk.
	 */
	protected void dumpHistory() {
		if (webView != null) {
			WebBackForwardList history = webView.copyBackForwardList();
			int currIdx = history.getCurrentIndex();
			int len = history.getSize();
			StringBuilder sb = new StringBuilder();
			
			for (int i = 0; i < len; i++) {
				WebHistoryItem item = history.getItemAtIndex(i);
				
				if (i == currIdx)
					sb.append("* ");
				
				sb.append(item.getUrl())
					.append("\n\t[").append(item.getOriginalUrl())
					.append("]\n");
			}		
			
			Log.d(TAG, "web view back/forward list:\n" + sb.toString());
		}
	}
}
