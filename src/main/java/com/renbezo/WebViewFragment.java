/*
 * A fragment that shows one web page, configured by fragment arguments. onCreateView builds the
 * view and attaches clients that drive the progress bar and forward page events to the optional
 * delegate. Until the first load, onResume reads the arguments and posts LOAD_URL through a
 * handler whose callback is this fragment. handleMessage then runs loadURL, which copies the
 * current user's cookies into the cookie store before loading the page. Back is handled by a key
 * listener on the web view, and destroying the view clears loaded so a new view loads the page
 * again.
 */
package com.renbezo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renbezo.model.User;
import com.renbezo.util.ViewUtilities;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.cookie.Cookie;

public class WebViewFragment extends SherlockFragment implements Handler.Callback, View.OnKeyListener {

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

	final static String TAG = "WebViewFrag";
	final static int LOAD_URL = 1;

	protected WebView webView;

	protected String url;
	protected WebViewDelegate delegate;
	protected int layoutId = R.layout.webview;
	/**
	 * Set after the first load and cleared in onDestroyView; while true, onResume does not reread
	 * the URL or delegate.
	 */
	boolean loaded = false;
	boolean hideURLs = false;
	boolean isModal = false;
	String defaultStatusMessage = null;

	ProgressBar progressBar;
	TextView loadingMsg;
	View[] toolbarItems;

	/**
	 * Uses this fragment as its callback, so messages arrive in handleMessage on the looper of the
	 * thread that constructs the fragment.
	 */
	protected final Handler handler = new Handler(this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View ret = inflater.inflate(layoutId, container, false);

		progressBar = (ProgressBar) ret.findViewById(android.R.id.progress);
		loadingMsg = (TextView) ret.findViewById(R.id.loading_msg);
		defaultStatusMessage = getString(R.string.web_view_loading_msg);

		// configure web view
		webView = (WebView) ret.findViewById(R.id.webview);
		webView.setVerticalScrollbarOverlay(true);
		webView.setHorizontalScrollbarOverlay(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setJavaScriptEnabled(true); // @todo review this
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Shows the fixed loading string instead of the address when hideURLs is set.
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
				// Without a delegate, returning false lets the web view load every link itself.
				return (delegate != null ? delegate.shouldOverrideUrlLoading(view, url) : false);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				progressBar.setProgress(progress);
			}
		});
		// Key events go to the focused web view, so the back handling below is attached to it.
		webView.setOnKeyListener(this);
		return ret;
	}

	@Override
	public void onResume() {
		super.onResume();

		Bundle extras = getArguments();

		if (extras != null) {
			hideURLs = extras.getBoolean(EXTRA_HIDE_URLS, hideURLs);
			isModal = extras.getBoolean(EXTRA_IS_MODAL, isModal);
		}

		if (!loaded && extras != null) {
			// Read without a key check; a missing extra leaves delegate null, so page events go
			// nowhere.
			delegate = (WebViewDelegate) extras.getParcelable(EXTRA_WEBVIEW_DELEGATE);

			if (delegate != null)
				delegate.setActivity(getActivity());

			String newUrl = extras.getString(EXTRA_URL);

			if (newUrl != null)
				initWithURL(newUrl);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (webView != null)
			webView.stopLoading();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (webView != null)
			ViewUtilities.unbindReferences((View) webView.getParent());
		// Resetting loaded makes the next onResume read the arguments again and load the URL into
		// the new view.
		loaded = false;
	}

	/**
	 * Returns false for any key other than back, and for back when the view is not modal and has
	 * no earlier page, so the activity handles those events.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean result = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// a modal view swallows the back key
			if (isModal) {
				result = true;
			} else if (webView != null && webView.canGoBack()) {
				// The listener sees both the down and the up event; one press goes back once.
				if (event.getAction() == KeyEvent.ACTION_DOWN)
					webView.goBack();
				result = true;
			}
		}

		return result;
	}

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

	void loadURL() {
		if (webView != null) {
			// Cookies go into the store before loadUrl so the first request carries them; a failed
			// load is only logged, and loaded is still set.
			setCookies();
			try {
				webView.loadUrl(url);
			} catch (Exception e) {
				Log.e(TAG, "Error parsing/loading URL", e);
			}

			loaded = true;
		}
	}

	protected void initWithURL(String newUrl) {
		url = newUrl;
		// Deferred through the handler so the load runs after onResume returns.
		handler.sendEmptyMessage(LOAD_URL);
	}

	/**
	 * Clears expired and session cookies, then stores each of the current user's cookies as
	 * name=value for its domain. A cookie without an expiry date gets no expires attribute and so
	 * is stored as a session cookie.
	 */
	void setCookies() {
		User currentUser = User.currentUser();

		if (currentUser != null) {
			List<Cookie> cookies = currentUser.cookies;

			if (cookies != null && cookies.size() != 0) {
				CookieSyncManager cookieSyncMgr = CookieSyncManager.createInstance(getActivity());
				CookieManager cookieManager = CookieManager.getInstance();

				cookieManager.removeExpiredCookie();
				cookieManager.removeSessionCookie();

				StringBuilder sb = new StringBuilder();

				// iterate over a copy of the list
				if (cookies instanceof LinkedList<?>) {
					LinkedList<?> llCookies = (LinkedList<?>) cookies;
					// Shallow copy: the list is new, but the Cookie objects are shared.
					cookies = (List<Cookie>) llCookies.clone();
				}

				for (int i = 0, len = cookies.size(); i < len; i++) {
					Cookie cookie = cookies.get(i);

					sb.append(cookie.getName()).append('=').append(cookie.getValue());

					// @todo review cookie expiration policy
					Date expiry = cookie.getExpiryDate();

					if (expiry != null)
						sb.append("; expires=").append(expiry.toGMTString());

					cookieManager.setCookie(cookie.getDomain(), sb.toString());

					// Resetting the builder keeps each string to a single cookie.
					sb.setLength(0);
				}

				// Flushes the changes to persistent cookie storage.
				cookieSyncMgr.sync();
			}
		}
	}

	/**
	 * Logs the back/forward list for debugging, marking the current entry with an asterisk and
	 * showing each original URL in brackets.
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

				sb.append(item.getUrl()).append("\n\t[").append(item.getOriginalUrl()).append("]\n");
			}

			Log.d(TAG, "web view back/forward list:\n" + sb.toString());
		}
	}

	/**
	 * Returning false for codes other than LOAD_URL lets the handler fall back to its own
	 * handleMessage.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean ret = true;
		if (msg.what == LOAD_URL) {
			loadURL();
		} else {
			ret = false;
		}
		return ret;
	}
}
