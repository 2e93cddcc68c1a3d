/*
 * Runs a combined sign-in and join screen and sends the user onward once authenticated. The two
 * email forms sit in a ViewFlipper and a radio group switches between them. submitForm checks the
 * current form and starts a server request. The Facebook button first asks for read permissions,
 * then for publish permissions if any are missing, and registerAuthToken then sends the access
 * token to the server. Every server reply goes through authResponseHandler, whose saveAccount
 * calls doFinish. doFinish posts handler messages that handleMessage turns into navigation or
 * finishing. The mode, activeRequest and handler fields are shared by all these paths, and
 * configureLandscape or configurePortrait rebuilds the layout for the current mode.
 */
package com.renbezo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.renbezo.metrics.Metrics;
import com.renbezo.metrics.Metrics.Auth;
import com.renbezo.metrics.Metrics.Explore;
import com.renbezo.model.User;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.net.http.AsyncHttpResponse;
import com.renbezo.net.http.AuthResponseHandler;
import com.renbezo.notifications.NotificationsActivity;
import com.renbezo.profile.ProfileActivity;
import com.renbezo.settings.SettingsActivity;
import com.renbezo.util.Macros;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class AuthenticationFragment extends Fragment implements Handler.Callback {

	static final String TAG = "AuthFrag";
	/**
	 * True on API level 11 and above; onCreateView then inflates the layout through a Holo Light
	 * themed context instead of the activity's own theme.
	 */
	static boolean SUPPORTS_HONEYCOMB = Build.VERSION.SDK_INT >= 11;

	/**
	 * Message codes for handleMessage. For the three dialog codes msg.obj carries the message
	 * string; for LAUNCH_INTENT it carries the Intent to start.
	 */
	static final int SHOW_PROGRESS = 1;
	static final int SHOW_ERROR = 2;
	static final int SHOW_NET_ERROR = 3;
	static final int SHOW_PROFILE = 4;
	static final int SHOW_NOTIF = 5;
	static final int SHOW_SETTINGS = 6;
	static final int SHOW_URL = 7;
	static final int SHOW_PREVIOUS = 8;
	static final int LAUNCH_INTENT = 9;

	/**
	 * Mode values double as ViewFlipper child indexes: MODE_JOIN shows child 0 and MODE_LOGIN
	 * shows child 1.
	 */
	static final int MODE_JOIN = 0;
	static final int MODE_LOGIN = 1;
	static final int MODE_FACEBOOK = 2;

	// fields
	AsyncHttpRequest activeRequest = null;
	/**
	 * When true, onPause and onDestroy cancel and forget any request still in flight;
	 * setCancelRequestOnExit changes it.
	 */
	boolean cancelRequestOnExit = true;
	EditText joinNameField, joinEmailField, joinPassField, joinConfirmField;
	EditText loginEmailField, loginPassField;
	Button submitJoinButton, submitLoginButton;
	ViewFlipper flipper;
	/**
	 * Broadcast by doFinish once a user is logged in, before the screen moves on.
	 */
	Intent loginIntent = new Intent("com.renbezo.auth.login");
	CallbackManager fbCallbackMgr;
	/**
	 * Starts as join, but the first onResume checks the login button, so the listener switches it
	 * to MODE_LOGIN.
	 */
	int mode = MODE_JOIN;
	/**
	 * Keeps the default radio selection in onResume to one time per fragment instance, so a later
	 * resume does not override the user's choice.
	 */
	boolean firstLaunch = true;
	boolean isLandscape = false;
	int currentOrientation;

	/**
	 * Delivers messages to handleMessage on the looper of the thread that built the fragment. It
	 * is set to null in onDestroy when the activity finishes, which is why the callbacks test it
	 * before use.
	 */
	Handler handler = new Handler(this);

	RadioGroup.OnCheckedChangeListener modeCallback = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Unknown button ids map to -1, which matches no case, so mode and layout stay as they
			// were and the metric below logs the unchanged mode.
			int newMode = BUTTON_ID_TO_MODE(checkedId);
			switch (newMode) {
				case AuthenticationFragment.MODE_JOIN:
					mode = AuthenticationFragment.MODE_JOIN;
					flipper.setDisplayedChild(0);
					// The configure methods only rearrange the top-level layout of the current
					// mode, so each newly shown form must be laid out again here.
					if (isLandscape) {
						configureLandscape();
					} else {
						configurePortrait();
					}
					break;

				case AuthenticationFragment.MODE_LOGIN:
					mode = AuthenticationFragment.MODE_LOGIN;
					flipper.setDisplayedChild(1);
					if (isLandscape) {
						configureLandscape();
					} else {
						configurePortrait();
					}
					break;
			}

			Metrics.log((mode == MODE_JOIN ? Auth.join : Auth.sign_in), null,
					Explore.viewed, null);
		}
	};

	TextView.OnEditorActionListener textFieldActionListener  = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Returning true tells the TextView the action was consumed.
			boolean qh = true;
			if (event != null) {
				// A hardware Enter key arrives with an event. Submitting only on ACTION_UP keeps
				// the down and up halves of one press from submitting twice, but both are reported
				// as handled.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (mode == MODE_LOGIN) {
						if (v == loginPassField) {
							submitForm();
						}
					} else {
						if (v == joinConfirmField) {
							submitForm();
						}
					}
				}
			} else if (v == (mode == MODE_LOGIN ? loginPassField : joinConfirmField)) {
				submitForm();
			} else {
				qh = false;
			}
			return qh;
		}
	};

	// setup Facebook related bits
	final FacebookCallback<LoginResult> fbReadPermsCallback = new FacebookCallback<LoginResult>() {

		@Override
		public void onSuccess(LoginResult loginResult) {
			common();
			// If the read login did not grant every publish permission, a second login asks for
			// them. Otherwise the publish callback is invoked directly, so the token is registered
			// either way.
			List<String> publishPerms = Arrays.asList(getResources().getStringArray(R.array.facebook_publish_permissions));
			Set<String> perms = loginResult.getRecentlyGrantedPermissions();
			if (!perms.containsAll(publishPerms)) {
				LoginManager lmgr = LoginManager.getInstance();
				// The publish result comes back through the same CallbackManager, which
				// onActivityResult feeds, and is handled by fbPublishCallback.
				lmgr.registerCallback(fbCallbackMgr, fbPublishCallback);
				lmgr.logInWithPublishPermissions(AuthenticationFragment.this, publishPerms);
			} else {
				fbPublishCallback.onSuccess(loginResult);
			}
		}

		@Override
		public void onCancel() {
			common();
			AuthenticationActivity activity = (AuthenticationActivity)getActivity();
			// A cancelled Facebook login goes through doFinish. If no user is logged in, doFinish
			// only sends SHOW_PREVIOUS, which closes the screen.
			if (activity != null && !activity.isFinishing() && handler != null) {
				doFinish();
			}
		}

		@Override
		public void onError(FacebookException e) {
			Log.d(TAG, "fbReadPermsCallback.onError(" + e + ")");
			common();
			// Falls back to a generic retry string when no exception is supplied.
			String s = e != null ? e.getLocalizedMessage() : getString(R.string.please_try_again);
			if (handler != null) {
				handler.sendMessage(handler.obtainMessage(SHOW_NET_ERROR, s));
			}
		}

		void common() {
			AuthenticationActivity activity = (AuthenticationActivity)getActivity();
			if (activity != null && !activity.isFinishing()) {
				activity.hideProgressDialog();
			}
		}
	};

	/**
	 * Success, cancel and error all reach common(), so the current token is registered even when
	 * the publish permissions are refused or fail.
	 */
	final FacebookCallback<LoginResult> fbPublishCallback = new FacebookCallback<LoginResult>() {

		@Override
		public void onSuccess(LoginResult loginResult) {
			common();
		}

		@Override
		public void onCancel() {
			common();
		}

		@Override
		public void onError(FacebookException e) {
			Log.d(TAG, "fbPublishCallback.onError(" + e + ")");
			common();
		}

		void common() {
			// Reads the SDK's current token rather than the LoginResult, so the path that skips
			// the publish step still registers the token from the read login.
			AccessToken fbAccessToken = AccessToken.getCurrentAccessToken();
			registerAuthToken(fbAccessToken.getToken());
			AuthenticationActivity activity = (AuthenticationActivity)getActivity();
			if (activity != null && !activity.isFinishing()) {
				activity.hideProgressDialog();
			}
		}
	};

	/**
	 * Shared by the login, join and Facebook-token requests. Each method clears the progress UI
	 * before or after delegating to the base handler.
	 */
	final AuthResponseHandler authResponseHandler = new AuthResponseHandler() {
		@Override
		public void onFinish(AsyncHttpResponse response) {
			AuthenticationActivity activity = (AuthenticationActivity)getActivity();
			if (activity != null && !activity.isFinishing()) {
				activity.hideProgressDialog();
				activity.setActionBarProgress(false);
			}

			super.onFinish(response);

			// registerAuthToken stores the raw token String as user data, while submitForm stores
			// a credentials HashMap. A non-empty String therefore marks a Facebook request: a
			// token "abc" gives withFB true, and a map gives false.
			boolean withFB = false;
			Object userData = response.request.getUserData();
			if (userData instanceof String) {
				String token = (String)userData;
				if (!TextUtils.isEmpty(token)) {
					withFB = true;
				}
			}
			// The metric follows the tab on screen: a Facebook login made while the join tab is
			// selected is logged as join_with_facebook.
			if (mode == MODE_JOIN) {
				Metrics.log(Auth.join, null, Auth.authenticated,
						withFB ? Auth.join_with_facebook : Auth.join_without_facebook);
			} else {
				Metrics.log(Auth.sign_in, null, Auth.authenticated,
						withFB ? Auth.sign_in_with_facebook : Auth.sign_in_without_facebook);
			}
		}


		@Override
		public void onFailure(JSONObject json, AsyncHttpResponse response) {
			Log.d(TAG, "onFailure(" + json + ")");

			AuthenticationActivity activity = (AuthenticationActivity)getActivity();
			if (activity != null && !activity.isFinishing()) {
				activity.hideProgressDialog();
				activity.setActionBarProgress(false);
			}

			super.onFailure(json, response);
		}


		@Override
		public void saveAccount(JSONObject person, HashMap<String, String> credentials) {
			super.saveAccount(person, credentials);

			AuthenticationActivity activity = (AuthenticationActivity)getActivity();
			// Moves on only while the activity is alive and the handler has not been cleared by
			// onDestroy.
			if (activity != null && !activity.isFinishing() && handler != null) {
				doFinish();
			}
		}


		// Routes the base handler's error dialogs into this fragment's own showErrorDialog after
		// clearing both progress indicators, so the dialog checks whether the fragment is resumed.
		@Override
		protected void showErrorDialog(int title, int message,
				String messageText, int button) {
			AuthenticationActivity activity = (AuthenticationActivity)getActivity();
			if (activity != null && !activity.isFinishing()) {
				activity.hideProgressDialog();
				activity.setActionBarProgress(false);
				AuthenticationFragment.this.showErrorDialog(title, message,
						messageText, button);
			}
		}

	};

	//
	// Fragment overrides
	//
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View content = null;

		if (SUPPORTS_HONEYCOMB) {
			Context ctx = new ContextThemeWrapper(getActivity(),
					android.R.style.Theme_Holo_Light);
			LayoutInflater themeInflater = inflater.cloneInContext(ctx);
			content = themeInflater.inflate(R.layout.auth, container, false);
		} else {
			content = inflater.inflate(R.layout.auth, container, false);
		}

		// Grab GUI elements here
		joinNameField = (EditText) content.findViewById(R.id.edit_name);
		joinEmailField = (EditText) content.findViewById(R.id.edit_email);
		joinPassField = (EditText) content.findViewById(R.id.edit_password);
		joinConfirmField = (EditText) content.findViewById(R.id.edit_confirm);

		loginEmailField = (EditText) content
				.findViewById(R.id.edit_login_email);
		loginPassField = (EditText) content
				.findViewById(R.id.edit_login_password);

		submitJoinButton = (Button) content.findViewById(R.id.btn_submit_join);
		submitLoginButton = (Button) content
				.findViewById(R.id.btn_submit_login);

		flipper = (ViewFlipper) content.findViewById(R.id.flipper);

		// Set up callbacks
		joinConfirmField.setOnEditorActionListener(textFieldActionListener);
		loginPassField.setOnEditorActionListener(textFieldActionListener);

		// Both submit buttons share one listener, and submitForm picks the form from the current
		// mode.
		View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitForm();
			}
		};
		submitJoinButton.setOnClickListener(ocl);
		submitLoginButton.setOnClickListener(ocl);

		RadioGroup modes = (RadioGroup) content.findViewById(R.id.grp_login_join);
		modes.setOnCheckedChangeListener(modeCallback);

		// Created with the view; onActivityResult forwards results to it until onDestroy clears
		// it.
		fbCallbackMgr = CallbackManager.Factory.create();

		LoginButton fbLoginBtn = (LoginButton) content.findViewById(R.id.fb_login_button);
		fbLoginBtn.setReadPermissions(getResources().getStringArray(
				R.array.facebook_read_permissions));
		// Binding the button to this fragment makes the Facebook login result return to this
		// fragment's onActivityResult.
		fbLoginBtn.setFragment(this);
		fbLoginBtn.registerCallback(fbCallbackMgr, fbReadPermsCallback);

		// Reformat HTML
		Spanned forgotPw = Html.fromHtml(getString(R.string.forgot_password));
		forgotPw = tweakHtml(forgotPw, getResources().getColor(R.color.link_text));
		TextView tv = (TextView) content.findViewById(R.id.forgot_password);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setText(forgotPw);
		tv.setLinksClickable(true);

		Spanned tosJoin = Html.fromHtml(getString(R.string.tos_privacy_join));
		tosJoin = tweakHtml(tosJoin, getResources().getColor(R.color.link_text));

		Spanned tosLogin = Html.fromHtml(getString(R.string.tos_privacy_login));
		tosLogin = tweakHtml(tosLogin, getResources().getColor(R.color.link_text));
		tv = (TextView) content.findViewById(R.id.tos_privacy_login);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setText(tosLogin);
		tv.setLinksClickable(true);
		tv = (TextView) content.findViewById(R.id.tos_privacy_join);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setText(tosJoin);
		tv.setLinksClickable(true);

		configureAnimations();
		
		// The view metric is logged only on a fresh creation, not when the view is rebuilt from
		// saved state.
		if (savedInstanceState == null) {
			Metrics.log(Auth.sign_in, null, Explore.viewed, null);
		}

		return content;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Stored so that onConfigurationChanged can tell whether the orientation really changed.
		currentOrientation = getResources().getConfiguration().orientation;
		isLandscape = currentOrientation == Configuration.ORIENTATION_LANDSCAPE;

		// Select the default on the first launch.
		if (firstLaunch) {
			// Checking the login button fires modeCallback, which sets mode and lays out the login
			// form; the layout call below then runs again for the same mode.
			RadioGroup rg = (RadioGroup) getView().findViewById(R.id.grp_login_join);
			rg.check(R.id.btn_login);
			firstLaunch = false;
		}
		if (isLandscape) {
			configureLandscape();
		} else {
			configurePortrait();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// With the flag set, leaving the screen drops a pending login or join, so its response
		// handler does not run afterwards.
		if (activeRequest != null && cancelRequestOnExit) {
			activeRequest.cancel(true);
			activeRequest = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only a real finish tears down state; on a rebuild the handler and callback manager stay
		// in place. Later callbacks see the null handler and skip navigation.
		if (getActivity().isFinishing()) {
			if (activeRequest != null && cancelRequestOnExit) {
				activeRequest.cancel(true);
				activeRequest = null;
			}
			handler.removeMessages(SHOW_PROGRESS);
			handler = null;
			fbCallbackMgr = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Null once onDestroy has run for a finishing activity.
		if (fbCallbackMgr != null) {
			fbCallbackMgr.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The new orientation is recorded before the comparison, and the layout is rebuilt only
		// when the orientation differs from the stored one.
		int orientation = currentOrientation;
		currentOrientation = newConfig.orientation;
		if (newConfig.orientation != orientation) {
			isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
			if (isLandscape) {
				configureLandscape();
			} else {
				configurePortrait();
			}
		}
		super.onConfigurationChanged(newConfig);
	}

	//
	// End Fragment overrides
	//


	void configureLandscape() {

		boolean join = mode == MODE_JOIN;

		DisplayMetrics dm = getResources().getDisplayMetrics();
		LinearLayout ll = (LinearLayout) getView().findViewById(join ? R.id.top_level_join : R.id.top_level_login);
		// Ten density-independent pixels in real pixels: density 2.0 gives 20 and density 1.5
		// gives 15, truncated by the int cast.
		int TEN_DP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10, dm);

		if (join) {
			// PARENT LAYOUT
			ll.setPadding(TEN_DP, TEN_DP, TEN_DP, TEN_DP);

			// TOP RIGHT
			LinearLayout fields = (LinearLayout) getView().findViewById(R.id.fields_group);
			fields.setOrientation(LinearLayout.HORIZONTAL);

			// TOP
			ll.findViewById(R.id.signup_topper).setVisibility(View.GONE);
			ll.findViewById(R.id.separator).setVisibility(View.VISIBLE);
			View topLeftGroup = ll.findViewById(R.id.topleft_group);
			View bottomRightGroup = ll.findViewById(R.id.bottomright_group);

			// SIGNUP
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) topLeftGroup.getLayoutParams();
			// A width of 0 with weight 0.5 on both groups gives each exactly half of the row's
			// width.
			lp.width = 0;
			lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
			lp.weight = 0.5f;

			// LOGIN
			lp = (LinearLayout.LayoutParams) bottomRightGroup.getLayoutParams();
			lp.width = 0;
			lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
			lp.weight = 0.5f;

			lp = (LinearLayout.LayoutParams) ll.findViewById(R.id.tos_privacy_join).getLayoutParams();
			lp.width = LinearLayout.LayoutParams.MATCH_PARENT;

		} else { // login

			// PARENT LAYOUT
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setPadding(TEN_DP, TEN_DP, TEN_DP, TEN_DP);

			// TOP
			TextView tv = (TextView) ll.findViewById(R.id.signin_topper);
			tv.setText(R.string.login_topper_message_landscape);
			// The float overload of setTextSize uses scaled pixels, so this is 12sp against 24sp
			// in portrait.
			tv.setTextSize(12f);

			View v = ll.findViewById(R.id.separator);
			// Resource 0 removes the separator's drawable, turning it into an empty spacer of 20dp
			// by 10dp.
			v.setBackgroundResource(0);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
			lp.width = TEN_DP * 2;
			lp.height = TEN_DP;

			// ----------------------------------------------------------------------

			// SIGNUP
			LinearLayout tl = (LinearLayout) ll.findViewById(R.id.topleft_group);
			v = ll.findViewById(R.id.tos_privacy_login);
			// addView fails on a view that already has a parent, so the terms link moves into the
			// top-left group only if it is not already there. This keeps repeated calls from
			// breaking.
			if (v.getParent() != tl) {
				ll.removeView(v);
				tl.addView(v);
			}
			ll.findViewById(R.id.signin_info).setVisibility(View.GONE);
			View topLeftGroup = ll.findViewById(R.id.topleft_group);

			// LOGIN
			View bottomRightGroup = ll.findViewById(R.id.bottomright_group);

			// SIGNUP
			lp = (LinearLayout.LayoutParams) topLeftGroup.getLayoutParams();
			lp.width = 0;
			lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
			lp.weight = 0.5f;
			topLeftGroup.setPadding(TEN_DP * 2, 0, TEN_DP * 2, 0);

			// LOGIN
			lp = (LinearLayout.LayoutParams) bottomRightGroup.getLayoutParams();
			lp.width = 0;
			lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
			lp.weight = 0.5f;

			// RE-ORDER GROUPS

			int i = ll.indexOfChild(topLeftGroup), j = ll.indexOfChild(bottomRightGroup);
			if (i < j) {
				ll.removeViewAt(i);
				ll.removeViewAt(j - 1); // index will have shifted from above
										// remove
				ll.addView(bottomRightGroup, i);
				ll.addView(topLeftGroup, j);
			}
		}
	}

	void configurePortrait() {

		boolean join = mode == MODE_JOIN;

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Screens denser than the baseline density of 1.0 get a larger bottom padding and slightly
		// different weights below.
		boolean hdpi = dm.density > 1.0f;
		LinearLayout ll = (LinearLayout) getView().findViewById(join ? R.id.top_level_join : R.id.top_level_login);
		ll.setOrientation(LinearLayout.VERTICAL);

		int TEN_DP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

		if (join) {
			// PARENT LAYOUT
			ll.setPadding(TEN_DP * 3,
					TEN_DP,
					TEN_DP * 3,
					(hdpi ? TEN_DP * 2 : TEN_DP));

			// TOP RIGHT
			LinearLayout fields = (LinearLayout) getView().findViewById(R.id.fields_group);
			fields.setOrientation(LinearLayout.VERTICAL);

			// TOP
			ll.findViewById(R.id.signup_topper).setVisibility(View.VISIBLE);
			ll.findViewById(R.id.separator).setVisibility(View.GONE);
			View topLeftGroup = ll.findViewById(R.id.topleft_group);
			View bottomRightGroup = ll.findViewById(R.id.bottomright_group);

			// SIGNUP
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) topLeftGroup.getLayoutParams();
			lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
			lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			lp.weight = 0;

			// LOGIN
			lp = (LinearLayout.LayoutParams) bottomRightGroup.getLayoutParams();
			lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
			lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			lp.weight = 0;

			lp = (LinearLayout.LayoutParams) ll.findViewById(R.id.tos_privacy_join).getLayoutParams();
			lp.width = LinearLayout.LayoutParams.MATCH_PARENT;

		} else { // login

			// PARENT LAYOUT
			ll.setPadding(TEN_DP * 3,
					TEN_DP,
					TEN_DP * 3,
					(hdpi ? TEN_DP * 2 : TEN_DP));

			// TOP
			TextView tv = (TextView) ll.findViewById(R.id.signin_topper);
			tv.setText(R.string.login_topper_message);
			tv.setTextSize(24f);

			View v = ll.findViewById(R.id.separator);
			v.setBackgroundResource(R.drawable.separator_horiz_light);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
			lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
			// This height is 2 raw pixels, not dp.
			lp.height = 2;

			// ----------------------------------------------------------------------

			// SIGNUP
			LinearLayout tl = (LinearLayout) ll.findViewById(R.id.topleft_group);
			v = ll.findViewById(R.id.tos_privacy_login);
			// Moves the terms link back to the end of the top-level layout, guarded by the same
			// parent check that landscape uses.
			if (v.getParent() != ll) {
				tl.removeView(v);
				ll.addView(v);
			}
			ll.findViewById(R.id.signin_info).setVisibility(View.VISIBLE);
			View topLeftGroup = ll.findViewById(R.id.topleft_group);

			// LOGIN
			View bottomRightGroup = ll.findViewById(R.id.bottomright_group);

			// SIGNUP
			lp = (LinearLayout.LayoutParams) topLeftGroup.getLayoutParams();
			lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
			lp.height = 0;
			// The two weights add up to 1: 0.3 and 0.7 on dense screens, 0.325 and 0.675
			// otherwise, with heights set to 0 so the weights divide the column.
			lp.weight = (hdpi ? 0.3f : 0.325f);
			topLeftGroup.setPadding(0, 0, 0, 0);

			// LOGIN
			lp = (LinearLayout.LayoutParams) bottomRightGroup.getLayoutParams();
			lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
			lp.height = 0;
			lp.weight = (hdpi ? 0.7f : 0.675f);

			// RE-ORDER GROUPS

			int i = ll.indexOfChild(topLeftGroup), j = ll.indexOfChild(bottomRightGroup);
			// Reverses the landscape swap. [a, BR, b, TL, c] with j=1 and i=3 loses indexes 1 and
			// 2, and adding TL at 1 and BR at 3 restores [a, TL, b, BR, c].
			if (i > j) {
				ll.removeViewAt(j);
				ll.removeViewAt(i - 1); // index will have shifted from above
										// remove

				ll.addView(topLeftGroup, j);
				ll.addView(bottomRightGroup, i);
			}
		}
	}

	void configureAnimations() {
		// Form switches fade in over 200 ms and fade out over 100 ms.
		final int duration = 200;

		Animation anim = AnimationUtils.loadAnimation(getActivity(),
				android.R.anim.fade_in);
		anim.setDuration(duration);
		flipper.setInAnimation(anim);

		anim = AnimationUtils.loadAnimation(getActivity(),
				android.R.anim.fade_out);
		anim.setDuration(duration / 2);
		flipper.setOutAnimation(anim);
	}

	public void setCancelRequestOnExit(boolean yesNo) {
		cancelRequestOnExit = yesNo;
	}

	/**
	 * Changes orig in place through a Spannable cast and returns that same object, so the Spanned
	 * passed in must be mutable.
	 */
	Spanned tweakHtml(Spanned orig, final int linkColor) {
		Object[] spans = orig.getSpans(0, orig.length(), Object.class);

		for (Object span : spans) {

			int start = orig.getSpanStart(span);
			int end = orig.getSpanEnd(span);
			int flags = orig.getSpanFlags(span);

			// Only URL spans are replaced; each replacement keeps the original start, end and
			// flags, and other spans are left untouched.
			if (span instanceof URLSpan) {
				final String url = ((URLSpan) span).getURL();

				ClickableSpan urlSpan = new ClickableSpan() {
					@Override
					public void onClick(View v) {
						if (url != null) {
							Intent i = new Intent(Intent.ACTION_VIEW,
									Uri.parse(url));
							// Opens the link with whatever app handles ACTION_VIEW for that URI.
							startActivity(i);
						}
					}

					@Override
					public void updateDrawState(TextPaint ds) {
						// Overriding without calling super sets only the color, so these links are
						// drawn without the default underline.
						ds.setColor(linkColor);
					}
				};
				((Spannable) orig).removeSpan(span);
				((Spannable) orig).setSpan(urlSpan, start, end, flags);
			}
		}
		return orig;
	}

	/**
	 * Called after a saved account or a cancelled Facebook login; it only posts messages, and
	 * handleMessage carries out the navigation.
	 */
	void doFinish() {
		Log.d(TAG, "doFinish");
		AuthenticationActivity activity = (AuthenticationActivity)getActivity();
		if (handler != null && activity != null) {
			// If no user is logged in at this point, the screen simply closes.
			if (User.isNotLoggedIn()) {
				// in case we get logged out
				handler.sendEmptyMessage(SHOW_PREVIOUS);
			} else {
				activity.sendBroadcast(loginIntent);
				Bundle extras = activity.getIntent().getExtras();
				if (extras != null) {
					// The launching intent's extras are checked in a fixed order: forward-intent,
					// then loadProfile, loadNotifications, loadSettings and loadUrl. The first
					// match wins, and no match falls through to SHOW_PREVIOUS.
					if (extras.containsKey("forward-intent"))  {
						Message m = handler.obtainMessage(LAUNCH_INTENT, extras.getParcelable("forward-intent"));
						handler.sendMessage(m);
						return;
					} else if (extras.getBoolean("loadProfile", false)) {
						handler.sendEmptyMessage(SHOW_PROFILE);
						return;
					} else if (extras.getBoolean("loadNotifications", false)) {
						handler.sendEmptyMessage(SHOW_NOTIF);
						return;
					} else if (extras.getBoolean("loadSettings", false)) {
						handler.sendEmptyMessage(SHOW_SETTINGS);
						return;
					} else if (extras.getBoolean("loadUrl", false)) {
						handler.sendEmptyMessage(SHOW_URL);
						return;
					}
				}
				handler.sendEmptyMessage(SHOW_PREVIOUS);
			}
		}
	}

	/**
	 * Maps a radio button id to a mode, with -1 for any other id.
	 */
	int BUTTON_ID_TO_MODE(int buttonId) {
		switch (buttonId) {
		case R.id.btn_join:
			return MODE_JOIN;

		case R.id.btn_login:
			return MODE_LOGIN;
		}
		return -1;
	}

	/**
	 * Inverse of BUTTON_ID_TO_MODE; MODE_FACEBOOK and other values give -1.
	 */
	int MODE_TO_BUTTON_ID(int mode) {
		switch (mode) {
			case MODE_JOIN:
				return R.id.btn_join;

			case MODE_LOGIN:
				return R.id.btn_login;
		}
		return -1;
	}

	//
	// Handler.Callback implementation
	//
	public boolean handleMessage(Message msg) {
		AuthenticationActivity activity = (AuthenticationActivity)getActivity();
		boolean qh = true;
		switch (msg.what) {
			// The dialog messages act only while the fragment is resumed and the activity is
			// alive; otherwise the message is dropped.
			case SHOW_PROGRESS:
				if (isResumed() && !getActivity().isFinishing()) {
					activity.showProgressDialog((String) msg.obj);
					// Clears the reference once the string has been used.
					msg.obj = null;
				}
				break;
	
			case SHOW_ERROR:
				if (isResumed() && !getActivity().isFinishing()) {
					activity.hideProgressDialog();
					showErrorDialog(R.string.whoops, 0,
									(String) msg.obj,
									R.string.try_again);
					msg.obj = null;
				}
				break;
	
			case SHOW_NET_ERROR:
				if (isResumed() && !getActivity().isFinishing()) {
					activity.hideProgressDialog();
					showErrorDialog(R.string.network_error, 0,
									(String) msg.obj,
									R.string.try_again);
					msg.obj = null;
				}
				break;
	
			case SHOW_PROFILE:
			{
				Intent i = new Intent(getActivity().getApplicationContext(), ProfileActivity.class);
				// SINGLE_TOP reuses a profile screen already at the top of the stack; the person
				// id is added only when a current user exists.
				i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				User user = User.currentUser();
				if (user != null) {
					i.putExtra("person-id", user.uid);
				}
				startActivity(i);
				getActivity().finish();
			}
			break;
	
			case SHOW_NOTIF:
				startActivity(new Intent(getActivity().getApplicationContext(), NotificationsActivity.class));
				getActivity().finish();
				break;
	
			case SHOW_SETTINGS:
				startActivity(new Intent(getActivity().getApplicationContext(), SettingsActivity.class));
				getActivity().finish();
				break;
	
			case SHOW_URL:
			{
				String value = getActivity().getIntent().getStringExtra("url");
				// The URL comes from the launching intent and opens only if it is non-empty and
				// the ping service exists; the activity finishes either way.
				if (!TextUtils.isEmpty(value) && Macros.FS_APPLICATION().pingService != null) {
					Macros.FS_APPLICATION().pingService.openUrl(value);
				}
				getActivity().finish();
			}
			break;
	
			case SHOW_PREVIOUS:
				getActivity().finish();
				break;
	
			case LAUNCH_INTENT:
				Intent intent = null;
				// msg.obj is the forward-intent Parcelable. Anything that is not an Intent is
				// ignored, but the activity still finishes.
				if (msg.obj instanceof Intent) {
					intent = (Intent)msg.obj;
				}
				if (intent != null) {
					startActivity(intent);
				}
				getActivity().finish();
				break;
	
			default:
				// Unknown codes return false so the Handler may process them itself.
				qh = false;
				break;
		}
		return qh;
	}
	//
	// End Handler.Callback implementation
	//

	//
	// Handle GUI interaction
	//
	void submitForm() {

		// The keyboard is hidden and any earlier request cancelled before validation, so a failed
		// check still leaves no request running.
		hideKeyboard();

		if (activeRequest != null) {
			activeRequest.cancel(true);
			activeRequest = null;
		}

		AuthenticationActivity activity = (AuthenticationActivity)getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}

		HashMap<String, String> credentials = new HashMap<String, String>();
		AsyncHttpRequest request;

		// Login checks the email first, then the password, and shows at most one error dialog per
		// tap.
		if (mode == MODE_LOGIN) {
			// pull out the fields to pass along to the server.
			String email = loginEmailField.getText().toString();
			String passwd = loginPassField.getText().toString();

			// verify that fields are not empty
			if (TextUtils.isEmpty(email)) {
				showErrorDialog(R.string.generic_error, R.string.email_not_empty, null, R.string.try_again);
				return;
			} else if (TextUtils.isEmpty(passwd)) {
				showErrorDialog(R.string.generic_error, R.string.password_not_empty, null, R.string.try_again);
				return;
			} else {
				// The progress dialog opens before the request is built, and authResponseHandler
				// closes it when the request ends.
				activity.showProgressDialog(getString(R.string.login_progress));
				request = Renbezo.session(email, passwd, authResponseHandler);
				credentials.put("email", email);
				credentials.put("password", passwd);
			}

		} else {
			// pull out the fields to pass along to the server.
			String name = joinNameField.getText().toString();
			String email = joinEmailField.getText().toString();
			String passwd = joinPassField.getText().toString();
			String passwdConf = joinConfirmField.getText().toString();

			// verify that fields are not empty
			if (TextUtils.isEmpty(email)) {
				showErrorDialog(R.string.generic_error, R.string.email_not_empty, null,R.string.try_again);
				return;
			} else if (TextUtils.isEmpty(passwd)) {
				showErrorDialog(R.string.generic_error, R.string.password_not_empty, null, R.string.try_again);
				return;
			} else if (passwd != null && !passwd.equals(passwdConf)) {
				showErrorDialog(R.string.generic_error, R.string.password_confirm_not_equal, null, R.string.try_again);
				return;
			}

			activity.showProgressDialog(getString(R.string.join_progress));
			request = Renbezo.peopleCreate(name, email, passwd, passwdConf, authResponseHandler);
			credentials.put("email", email);
			credentials.put("password", passwd);
		}
		if (request != null) {
			// The credentials go along as user data, so authResponseHandler can tell this request
			// from the Facebook token request.
			request.setUserData(credentials);
		}
		activeRequest = request;
	}

	void hideKeyboard() {
		Activity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		View v = activity.getCurrentFocus();
		if (v == null) {
			// With nothing focused, the decor view still supplies a window token, so the keyboard
			// can be closed.
			v = activity.getWindow().getDecorView();
		}
		if (v != null) {
			InputMethodManager inputManager = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	void registerAuthToken(String token) {
		// Does nothing after the activity finishes or the handler has been cleared.
		if (getActivity() == null || getActivity().isFinishing() || handler == null) {
			return;
		}
		// Progress goes through the handler, so it shows only if the fragment is resumed when the
		// message arrives.
		handler.sendMessage(Message.obtain(handler, SHOW_PROGRESS, getString(R.string.login_progress)));
		String safeToken = null;
		try {
			// The token is URL-encoded before it is sent: "a+b/c" becomes "a%2Bb%2Fc".
			safeToken = URLEncoder.encode(token, "utf-8");
		} catch (UnsupportedEncodingException e) {
			// ignore
		}
		AsyncHttpRequest request = Renbezo.registerFacebookToken(safeToken, authResponseHandler);
		// The unencoded token is kept as user data, which authResponseHandler uses to log the
		// request as a Facebook login.
		request.setUserData(token);
		activeRequest = request;
	}

	void showErrorDialog(int title, int message, String messageText, int button) {
		AuthenticationActivity activity = (AuthenticationActivity)getActivity();
		// Errors that arrive while the fragment is not resumed are dropped rather than shown.
		if (!isResumed() || activity == null || activity.isFinishing()) {
			return;
		}
		CustomDialogFragment d = CustomDialogFragment.newInstance(title, message);
		Bundle args = d.getArguments();
		// Setting only the positive button and removing the negative one leaves the dialog with a
		// single button.
		args.putInt("button-positive", button);
		args.remove("button-negative");
		if (!TextUtils.isEmpty(messageText)) {
			args.putString("message-text", messageText);
		}

		FragmentManager mgr = getFragmentManager();
		FragmentTransaction trans = mgr.beginTransaction();
		// Any earlier dialog under the same tag is removed in the same transaction, so at most one
		// error dialog is on screen.
		Fragment prev = mgr.findFragmentByTag("dialog");
		if (prev != null) {
			trans.remove(prev);
		}
		d.show(trans, "dialog");
	}
}
