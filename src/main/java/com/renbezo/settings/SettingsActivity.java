/*
 * Hosts two settings panes in one screen, switched by a radio group that flips a ViewFlipper: a
 * web settings page shown in the inherited WebView, and native push notification controls with
 * optional quiet hours. The WebView delegate watches each loaded URL for connect and disconnect
 * fragments, updates the current User, archives it and closes the activity. Facebook login,
 * registration callbacks and page events all post codes to uiHandler, and handleMessage turns them
 * into dialogs, status text and progress changes. The push pane is rebuilt from PushController on
 * every onResume, and writes back through checkbox and time-picker listeners.
 */
package com.renbezo.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renbezo.BaseActivity;
import com.renbezo.R;
import com.renbezo.WebViewActivity;
import com.renbezo.WebViewDelegate;
import com.renbezo.metrics.Metrics;
import com.renbezo.model.User;
import com.renbezo.notifications.push.PushController;
import com.renbezo.util.FacebookAuthController;
import com.renbezo.util.Macros;
import com.renbezo.util.ProgressUtilities;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.regex.Pattern;

/**
 * Implements FacebookAuthController.Listener so registration progress reaches uiHandler, and
 * Handler.Callback so those messages are handled here.
 */
public class SettingsActivity
    extends WebViewActivity
    implements FacebookAuthController.Listener, Handler.Callback
{
    static final String TAG = "Settings";
    /**
     * Evaluated once at class load; true from API 11, and only getLayoutInflater reads it.
     */
    static boolean SUPPORTS_HONEYCOMB = Build.VERSION.SDK_INT >= 11;
	public static final String SHARE_SETTINGS_URL = "https://www.dishfinder.example/settings/notifications.html5?client=android";
    /**
     * Used with Pattern.matches, which must match the whole URL, so text after the fragment word
     * prevents a match.
     */
    static final String TERMINAL_CONNECT_URL = ".*/settings#connect_\\w+";
    static final String TERMINAL_DISCONNECT_URL = ".*/settings\\.html5#disconnect_\\w+";
    static final String DEFAULT_SETTINGS_URL = "https://www.dishfinder.example/settings.html5?client=android";
    /**
     * Message codes for uiHandler; handleMessage returns false for any other value.
     */
    static final int SHOW_ERROR = 1;
    static final int SHOW_STATUS = 2;
    static final int HIDE_PROGRESS = 3;
    static final int CLEAR_HISTORY = 4;
    static final int CANCEL_ACCT_TEST = 5;
    /**
     * Each mode equals the flipper child index that modeCallback displays.
     */
    static final int MODE_SHARING = 0;
    static final int MODE_PUSH = 1;
    /**
     * Request code for the system accounts screen; onActivityResult does not filter on it.
     */
    static final int REQ_CODE_ACCOUNTS = 0x100;
    /**
     * Dialog ids for showDialog, also stored in whichDialog so the shared time listener knows
     * which end it is editing.
     */
    static final int START_TIME_DIALOG = 0;
    static final int END_TIME_DIALOG = 1;
    /**
     * Default quiet hours run from 22:00 to 08:00, used when PushController holds no interval.
     */
    static final int DEFAULT_START_HOUR = 22;
    static final int DEFAULT_END_HOUR = 8;

    /**
     * Created fresh for each doFacebookAuth call, handed exactly one activity result and then
     * dropped.
     */
    FacebookAuthController fbAuthController;

    /**
     * Created at construction with this as callback, so every posted code runs in handleMessage on
     * the thread that built the activity.
     */
    Handler uiHandler = new Handler(this);
    ViewFlipper flipper;
    RadioGroup modes;
    LinkedList<View> toolbarItems;
    int mode = MODE_SHARING;
    /**
     * True while a Facebook login is in progress; the next onResume reloads the default settings
     * page and then clears it.
     */
    boolean waitingForServiceLogin = false;
    /**
     * Set only once the accounts intent has started, so onResume can tell that the user is
     * returning from that screen.
     */
    boolean waitingOnAccountsActivity = false;
    
    // push UI vars
    CheckBox pushEnabled, quietEnabled;
    Button quietStart, quietEnd;
    View quietStartButton, quietEndButton;
    /**
     * One-shot flag that forces the needs-account hint to show on the next initPushSettingsUI
     * pass; that method clears it afterwards.
     */
    boolean checkForMissingAccount = false;
    
    /**
     * Starts at -1, which neither branch of timeListener handles.
     */
    int whichDialog = -1;
    /**
     * Two-slot array, start at index 0 and end at index 1; only the hour and minute of each Date
     * are set by this code.
     */
    Date[] quietTimeInterval = null;
    DateFormat timeFormat;
    /**
     * Stops the pushEnabled listener from treating a programmatic setChecked as a user toggle.
     */
    boolean manuallySettingState = false;
    
    /**
     * Both pickers share this listener; whichDialog decides which end it updates.
     */
    private final TimePickerDialog.OnTimeSetListener timeListener =
    	    new TimePickerDialog.OnTimeSetListener() {
    	        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	    	    	int hrs = hourOfDay;
	    	    	int min = minute;
	    	    	// Starts from the current date and time and overwrites only hour and minute.
	    	    	// Picking 23:30 gives today at 23:30, and the seconds are those of the moment
	    	    	// of the pick.
	    	    	Date d = new Date();
	    	    	d.setHours(hrs);
	    	    	d.setMinutes(min);
	    	    	String t = timeFormat.format(d);
	    	    	if (whichDialog == START_TIME_DIALOG)
		    	    {
		    	    	quietStart.setText(t);
		    	    	if (quietTimeInterval == null)
		    	    		quietTimeInterval = new Date[2];
		    	    	quietTimeInterval[0] = d;
		    	    }
	    	    	else if (whichDialog == END_TIME_DIALOG)
		    	    {
		    	    	quietEnd.setText(t);
		    	    	if (quietTimeInterval == null)
		    	    		quietTimeInterval = new Date[2];
		    	    	quietTimeInterval[1] = d;
		    	    }
	    	    	
                    // Every pick stores the start and end together, whichever one changed.
                    PushController.setQuietTimeInterval(quietTimeInterval[0], quietTimeInterval[1]);
    	        }
    	    };
    	 
    @Override
    public LayoutInflater getLayoutInflater()
    {
    	// On API 11 and later the inflater is cloned into a Holo Light themed context, so views
    	// inflated through it take that theme whatever the activity theme is.
    	LayoutInflater inflater;
    	if (SUPPORTS_HONEYCOMB)
    	{
    		ContextThemeWrapper wrapper = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light);
    		inflater = super.getLayoutInflater().cloneInContext(wrapper);
    	}
    	else
    		inflater = super.getLayoutInflater();
    	return inflater;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        getWindow().setFormat(PixelFormat.RGBA_8888);
        // Window features have to be requested before the content view is installed, so this comes
        // before super.onCreate.
        requestWindowFeature(com.actionbarsherlock.view.Window.FEATURE_INDETERMINATE_PROGRESS);
        layoutId = R.layout.settings;
        super.onCreate(savedInstanceState);
        // Replaces the delegate after super.onCreate, and webView is first used only after that
        // call.
        delegate = new SettingsWebViewDelegate();
        webView.clearCache(true);
        
        flipper = (ViewFlipper)findViewById(R.id.flipper);
        modes = (RadioGroup)findViewById(R.id.grp_settings);
        modes.setOnCheckedChangeListener(modeCallback);
        
        // Hides the push tab when C2DM is unsupported or PushController has no shared instance;
        // initPushSettingsUI makes the same check.
        if (!PushController.SUPPORTS_C2DM || (PushController.shared() == null))
        {
        	// no push for you!
	        RadioButton rb = (RadioButton)findViewById(R.id.btn_push);
	        rb.setEnabled(false);
	        rb.setVisibility(View.GONE);
        }
        
        // logic for hiding things when keyboard is up
        final int minContentHeight = (int)(150.0f * getResources().getDisplayMetrics().density);
        final View contentView = findViewById(R.id.settings_root);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
            	// tmpRect receives the area of the screen, in pixels, that's visible to this window
            	contentView.getWindowVisibleDisplayFrame(tmpRect);

                int topLevelViewHeight = contentView.getRootView().getHeight();
                int contentViewHeight = tmpRect.bottom - tmpRect.top;

                int heightDiff = topLevelViewHeight - contentViewHeight;
                // Treats the keyboard as up when the visible frame is more than a third shorter
                // than the root view. With a root of 1200px and a frame of 700px, the difference
                // of 500 is above 400, so the keyboard counts as up; chrome is hidden only if 700
                // is below minContentHeight.
                if (heightDiff > ((float)topLevelViewHeight / 3.0f))
                {
                	// keyboard is up
                	if (contentViewHeight < minContentHeight)
                	{
                		hideChrome();
                	}
                	else
                	{
                    	// make sure chrome is showing
                    	showChrome();
                	}
                }
                else
                {
                	// make sure chrome is showing
                	showChrome();
                }
            }
        });
        
        findViewById(R.id.shadow).setVisibility(View.GONE);
        
        // push settings UI
        pushEnabled = (CheckBox)findViewById(R.id.check_push_enabled);
        quietEnabled = (CheckBox)findViewById(R.id.check_quiet_enabled);
        quietStart = (Button)findViewById(R.id.push_quiet_start);
        quietEnd = (Button)findViewById(R.id.push_quiet_end);
        
        quietStart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(START_TIME_DIALOG);
				
			}
		});
        
        quietEnd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(END_TIME_DIALOG);
				
			}
		});
        
        pushEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton b, boolean isChecked) {
				// The guard is cleared by the first callback it blocks. initPushSettingsUI also
				// clears it itself, because setChecked with an unchanged value fires no callback.
				if (manuallySettingState)
				{
					manuallySettingState = false;
					return;
				}
				
				if (isChecked)
				{
					PushController.enablePush();
				}
				else
				{
					PushController.disablePush();
				}
			}
		});
        
        quietEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton b, boolean isChecked) {
				// Toggling quiet time both saves the flag and shows or hides the time rows.
				setQuietTimeGroupEnabled(isChecked);
				
			}
		});
        
        if (PushController.SUPPORTS_C2DM || PushController.shared() == null)
        {
            // account mgr
            findViewById(R.id.push_account_settings).setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				try
    				{
    					// API 16 and later open the add-account screen; older versions open sync
    					// settings.
    					String action = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
    							? Settings.ACTION_ADD_ACCOUNT : Settings.ACTION_SYNC_SETTINGS;
    					Intent intent = new Intent(action);
    					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    					SettingsActivity.this.startActivityForResult(intent, REQ_CODE_ACCOUNTS);
    					// Reached only when startActivityForResult did not throw, so a missing
    					// screen shows the toast and leaves the flag false.
    					waitingOnAccountsActivity = true;
    				}
    				catch (ActivityNotFoundException e)
    				{
    					Toast.makeText(SettingsActivity.this, R.string.push_account_settings_not_found, Toast.LENGTH_LONG).show();
    				}
    			}
    		});
        }

        Metrics.log("settings", "sharing_settings", Metrics.Explore.viewed.name(), null);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();

        // Loads the default page on first start, when url is null, and again after returning from
        // a service login, so the page shows the new connection state.
        if (waitingForServiceLogin || ((url == null)))
        {
        	initWithURL(DEFAULT_SETTINGS_URL);
        }
        waitingForServiceLogin = false;
        
        // After the accounts screen the missing-account hint is rechecked once, since the user may
        // have added an account there.
        if (waitingOnAccountsActivity)
        {
        	checkForMissingAccount = true;
        	waitingOnAccountsActivity = false;
        }
        
        // Runs on every resume because the background data setting and accounts can change while
        // the activity is away.
        initPushSettingsUI();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	Macros.FS_PING_SERVICE().schedulePing(true, false);    	
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	
		// Forwards the result to the pending Facebook login, if any, and then clears it, so each
		// controller sees one result at most.
		if (fbAuthController != null)
		{
			fbAuthController.onActivityResult(requestCode, resultCode, data);
			fbAuthController = null;
		}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Acts only while the action bar is showing, so repeated layout callbacks do nothing. It hides
     * the mode tabs and sets the flipper's top margin to zero so the content gets the freed space.
     */
    void hideChrome()
    {
    	if (isFinishing()) return;
    	
    	ActionBar ab = this.getSupportActionBar();
        if ((ab != null) && ab.isShowing())
        {
        	ab.hide();
        	
        	if (modes != null)
        		modes.setVisibility(View.GONE);
        	
        	if (flipper != null)
        	{
        		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)flipper.getLayoutParams();
        		lp.setMargins(lp.leftMargin, 0, lp.rightMargin, lp.bottomMargin);
        	}
        }      	
    }
    
    /**
     * Mirror of hideChrome: acts only while the bar is hidden and restores the flipper's top
     * margin from the filter bar dimension.
     */
    void showChrome()
    {
    	if (isFinishing()) return;
    	
    	ActionBar ab = this.getSupportActionBar();
        if (ab != null && (!ab.isShowing()))
        {
        	ab.show();
        	
        	if (modes != null)
        		modes.setVisibility(View.VISIBLE);
        	
        	if (flipper != null)
        	{
        		int topMargin = (int)getResources().getDimension(R.dimen.filterbar_height_minus_nub);
        		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)flipper.getLayoutParams();
        		lp.setMargins(lp.leftMargin, topMargin, lp.rightMargin, lp.bottomMargin);        		
        	}
        }
    }
    
    // handle events    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.settings, menu);
        // Converts the inflated items with BaseActivity's selectable-state helper before the menu
        // is handed to super.
        BaseActivity.convertMenuWithSelectableState(menu);       
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = true;
        switch (item.getItemId())
        {
            // Cancel closes the screen; every other item goes to the base class.
            case R.id.menu_cancel:
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }        
        
        return ret;
    }

    RadioGroup.OnCheckedChangeListener modeCallback = new RadioGroup.OnCheckedChangeListener() {
    	        
    	        @Override
					public void onCheckedChanged(RadioGroup group,  int checkedId) {
					// An unknown button id maps to -1, which matches neither case and leaves the
					// mode and the flipper unchanged.
					int newMode = BUTTON_ID_TO_MODE(checkedId);
				
					switch (newMode)
			    	{
			    	case MODE_SHARING:
    	        	mode = MODE_SHARING;
           	        flipper.setDisplayedChild(0);
	                Metrics.log("settings", "sharing_settings", Metrics.Explore.viewed.name(), null);
			    		break;
			    	case MODE_PUSH:
    	        	mode = MODE_PUSH;         	        	
        	        flipper.setDisplayedChild(1);
	                Metrics.log("settings", "push_settings", Metrics.Explore.viewed.name(), null);
			    		break;
			    	default:
			    		break;
		    	}
    	     }
    };
    
    /**
     * Returns -1 for any id other than the two mode buttons.
     */
    int BUTTON_ID_TO_MODE(int buttonId)
    {
    	int mode = -1;
    	switch (buttonId)
    	{
    	case R.id.btn_sharing:
    		mode = MODE_SHARING;
    		break;
    	case R.id.btn_push:
    		mode = MODE_PUSH;
    		break;
    	default:
    		break;
    	}
    	return mode;
    }

    /**
     * Inverse of BUTTON_ID_TO_MODE; returns -1 for an unknown mode.
     */
    int MODE_TO_BUTTON_ID(int mode)
    {
    	int buttonId = -1;
    	switch (mode)
    	{
    	case MODE_SHARING:
    		buttonId = R.id.btn_sharing;
    		break;
    	case MODE_PUSH:
    		buttonId = R.id.btn_push;
    		break;
    	default:
    		break;
    	}
    	return buttonId;
    }
    
    void reloadPage()
    {
		// Posts SHOW_STATUS with the page URL as its text, so the spinner starts before the reload
		// begins.
		uiHandler.sendMessage(uiHandler.obtainMessage(SHOW_STATUS, DEFAULT_SETTINGS_URL));
		initWithURL(DEFAULT_SETTINGS_URL);    	
    }

    // FacebookAuthController.Listener
    void doFacebookAuth()
    {
    	// Set before authentication starts, so the onResume that follows the login screen reloads
    	// the settings page.
    	waitingForServiceLogin = true;
    	this.fbAuthController = new FacebookAuthController(this, this);
    	this.fbAuthController.authenticate();
    }
    
	@Override
	public void onRegistrationStarted() {
		// Callbacks only post to uiHandler; the dialog and progress work happens in handleMessage.
		uiHandler.sendMessage(uiHandler.obtainMessage(SHOW_STATUS, this.getString(R.string.follow_registering)));
	}
	
	@Override
	public void onRegistrationFinished() {
		waitingForServiceLogin = false;
		uiHandler.sendEmptyMessage(HIDE_PROGRESS);
		reloadPage();
	}
	
	@Override
	public void onError(String msg) {
        // A null message becomes an empty string, so SHOW_ERROR always casts a non-null String.
        uiHandler.sendMessage(uiHandler.obtainMessage(SHOW_ERROR, msg == null ? "" : msg));
	}
    // Handler.Callback
    
    @Override
    public boolean handleMessage(Message msg)
    {
    	boolean ret = true;
        switch (msg.what)
        {
            case SHOW_ERROR:
                String error = (String)msg.obj;
                new AlertDialog.Builder(this).setTitle(R.string.whoops)
                    .setMessage(error).setPositiveButton(android.R.string.ok, null)
                    .show();
                
                // Drops the reference once used, and the title-bar progress and status are cleared
                // along with the error.
                msg.obj = null;
                
                TextView videoTitlebar = (TextView)findViewById(R.id.title);
                if (videoTitlebar != null)
            		ProgressUtilities.hideProgress(videoTitlebar, 2);
            	hideStatus();
 
                break;
            case SHOW_STATUS:
            	showStatus((String)msg.obj);
            	// Status text and the action bar spinner start together; HIDE_PROGRESS stops only
            	// the spinner.
            	setActionBarProgress(Boolean.TRUE);
            	msg.obj = null;
                break;
            case HIDE_PROGRESS:
            	setActionBarProgress(Boolean.FALSE);
                break;
            case CLEAR_HISTORY:
                if (webView != null)
                {
                    try
                    {
                        webView.clearHistory();
                    }
                    catch (Exception e)
                    {
                        // An exception from clearHistory is logged and swallowed so the handler
                        // keeps running.
                        Log.e(TAG, "Error clearing WebView history", e);
                    }
                }
                break;
            case CANCEL_ACCT_TEST:
            	// Removes any queued duplicates first, so a burst of this code causes only one
            	// refresh.
            	if (uiHandler != null)
            		uiHandler.removeMessages(CANCEL_ACCT_TEST);
            	
            	// Skips UI work once the activity is finishing.
            	if (!isFinishing())
            	{
            		setActionBarProgress(Boolean.FALSE);
            		initPushSettingsUI();
            	}
            	
            	break;            	
            default:
            	ret = false;
            	break;
        }        
        
        return ret;
    }   
    
    void initPushSettingsUI()
    {
        // Does nothing when push is unavailable, matching the tab hidden in onCreate.
        if (PushController.SUPPORTS_C2DM && (PushController.shared() != null))
        {
        	// see if all our ducks are in a row
        	boolean bgDataOn = Settings.Secure.getInt(getContentResolver(), Settings.Secure.BACKGROUND_DATA, -1) != 0;
        	View v;
        	if (bgDataOn)
        	{
        		v = findViewById(R.id.push_hint_accounts);
        		if (v != null)
        			v.setVisibility(View.GONE);
        	}
        	else
        	{
        		v = findViewById(R.id.push_hint_accounts);
        		if (v != null)
        			v.setVisibility(View.VISIBLE);        		
        	}
        	
        	// If PushController has never run its missing-account check, the hint is shown for
        	// this pass.
        	if (!PushController.hasCheckedForMissingAccount())
        	{
        		checkForMissingAccount = true;
        	}        	
        	
        	boolean showPushExtraInfo = PushController.isC2DMAccountMissing() || checkForMissingAccount;

        	if (showPushExtraInfo)
        	{
        		v = findViewById(R.id.push_needs_account);
        		if (v != null)
        			v.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		v = findViewById(R.id.push_needs_account);
        		if (v != null)
        			v.setVisibility(View.GONE);
        	}
        	
        	// The account settings button is hidden only when background data is on and no account
        	// hint is needed; otherwise it stays visible so the user can fix either problem.
        	if (bgDataOn && (!showPushExtraInfo))
        	{
        		v = findViewById(R.id.push_account_settings);
        		if (v != null)
        			v.setVisibility(View.GONE);        		
        	}
        	else
        	{
        		v = findViewById(R.id.push_account_settings);
        		if (v != null)
        			v.setVisibility(View.VISIBLE);
        	}
        	
        	if (checkForMissingAccount)
        	{
        		checkForMissingAccount = false;
        	}
        	
        	// Uses the device's 12- or 24-hour preference for the quiet time labels.
        	timeFormat = android.text.format.DateFormat.getTimeFormat(this);
        	quietTimeInterval = PushController.getQuietTimeInterval();
        	// With no stored interval, the defaults are today at 22:00 and today at 08:00.
        	if (quietTimeInterval == null)
        	{
        		quietTimeInterval = new Date[2];
        		quietTimeInterval[0] = new Date();
        		quietTimeInterval[0].setHours(DEFAULT_START_HOUR);
        		quietTimeInterval[0].setMinutes(0);
        		quietTimeInterval[1] = new Date();
        		quietTimeInterval[1].setHours(DEFAULT_END_HOUR);
        		quietTimeInterval[1].setMinutes(0);	        		
        	}
        	
        	// Guards the callback so that restoring the saved state does not call enablePush or
        	// disablePush.
        	manuallySettingState = true;
        	pushEnabled.setChecked(PushController.isPushEnabled());
        	manuallySettingState = false;
        	
        	boolean isQuietTimeEnabled = PushController.isQuietTimeEnabled(); 
        	// If the state changes, the listener also calls setQuietTimeGroupEnabled. The explicit
        	// call below makes sure the rows update even when the state was already correct.
        	quietEnabled.setChecked(isQuietTimeEnabled);
        	
        	setQuietTimeGroupEnabled(isQuietTimeEnabled);
        	
        	if ((quietTimeInterval != null) && (quietTimeInterval.length > 1))
        	{
	        	quietStart.setText(timeFormat.format(quietTimeInterval[0]));
	        	quietEnd.setText(timeFormat.format(quietTimeInterval[1]));
        	}
        }
    }
    
    /**
     * Saves the enabled flag, saves the current interval only when enabling, and then shows or
     * hides the rows.
     */
    void setQuietTimeGroupEnabled(boolean enabled)
    {
    	PushController.setQuietTimeEnabled(enabled);
    	
    	if (enabled && (quietTimeInterval != null))
    		PushController.setQuietTimeInterval(quietTimeInterval[0], quietTimeInterval[1]);
    	
    	ViewGroup group = (ViewGroup)findViewById(R.id.group_quiet);
    	int children = group.getChildCount();
    	// Skips index 0, and only TableRow children are toggled.
    	for (int i = 1; i < children; i++) // start with the 2nd child--we need the 1st one to stay enabled
    	{
    		View v = group.getChildAt(i);
    		if ((v != null) && (v instanceof TableRow))
    		{
    			v.setVisibility(enabled ? View.VISIBLE : View.GONE);
    		}
    	}
    }
    
    /**
     * Managed dialogs are created once per id and reused, so the initial time comes from the
     * interval as it stands on the first show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	boolean is24Hrs = android.text.format.DateFormat.is24HourFormat(this);
    	Dialog dialog = null;
        switch (id)
        {
	    	case START_TIME_DIALOG:
	    	{
	    		int hrs, min;
	    		whichDialog = START_TIME_DIALOG;
	    		// For the start picker the array only needs one slot; the end picker below checks
	    		// for two.
	    		if ((quietTimeInterval != null) && (quietTimeInterval.length > 0))
	    		{
	    			hrs = quietTimeInterval[0].getHours();
	    			min = quietTimeInterval[0].getMinutes();
	    		}
	    		else
	    		{
	    			hrs = DEFAULT_START_HOUR;
	    			min = 0;
	    		}
	    		dialog = new TimePickerDialog(this, timeListener, hrs, min, is24Hrs);
	    	}
	    		break;
	    	case END_TIME_DIALOG:
	    	{
	    		int hrs, min;
	    		whichDialog = END_TIME_DIALOG;
	    		if ((quietTimeInterval != null) && (quietTimeInterval.length > 1))
	    		{
	    			hrs = quietTimeInterval[1].getHours();
	    			min = quietTimeInterval[1].getMinutes();
	    		}
	    		else
	    		{
	    			hrs = DEFAULT_END_HOUR;
	    			min = 0;
	    		}
	    		dialog = new TimePickerDialog(this, timeListener, hrs, min, is24Hrs);
	    	}
	    		break;
	    	default:
        }
        
        return dialog;
    }
    
    /**
     * Runs before every show, including reuse of a cached dialog, so whichDialog always names the
     * picker currently on screen and the shared listener writes to the right end.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        switch (id)
        {
	    	case START_TIME_DIALOG:
	    		whichDialog = START_TIME_DIALOG;
	    		break;
	    	case END_TIME_DIALOG:
	    		whichDialog = END_TIME_DIALOG;
	    		break;
	    	default:
        }
        
        super.onPrepareDialog(id, dialog);
    }
    
    // WebViewDelegate
    class SettingsWebViewDelegate extends WebViewDelegate
    {
        /**
         * Set when a Twitter denial is seen in onPageStarted and consumed in onPageFinished, which
         * then reloads the default settings page.
         */
        boolean needReload = false;
        
        // Loads twitter.com URLs through api.twitter.com instead.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Matches both http and https, and the replacement always uses https.
            if (url.startsWith("http://twitter.com") || url.startsWith("https://twitter.com"))
            {
                view.loadUrl(url.replaceFirst("^https?://twitter\\.com", "https://api.twitter.com"));
            }
            // Returns false even after issuing the rewritten load, so the WebView also goes on
            // handling the original URL.
            return false;
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // A null status object means showStatus receives null while the spinner starts.
            uiHandler.sendMessage(uiHandler.obtainMessage(SHOW_STATUS, null));
            needReload = false;
            
            User me = User.currentUser();
            
            // Any URL containing "#connected" stops loading, archives the user and closes the
            // screen. The suffix decides which flag is set, for example "#connected_tumblr" sets
            // tumblr to true; an unrecognised suffix still archives and finishes with no flag
            // changed.
            if ((me != null) && (url.lastIndexOf("#connected") != -1))
            {
                if (url.endsWith("#connected_facebook"))
                {
                    me.facebook = true;
                }
                else if (url.endsWith("#connected_twitter"))
                {
                    me.twitter = true;
                }
                else if (url.endsWith("#connected_foursquare"))
                {
                    me.foursquare = true;
                }
                else if (url.endsWith("#connected_flickr"))
                {
                    me.flickr = true;
                }
                else if (url.endsWith("#connected_tumblr"))
                {
                    me.tumblr = true;
                }
                
                view.stopLoading();
                
                User.archiveUser(me);
                finish();
            }
            else if ((me != null) && (url.lastIndexOf("#disconnected") != -1))
            {
                if (url.endsWith("#disconnected_facebook"))
                {
                    me.facebook = false;
                }
                else if (url.endsWith("#disconnected_twitter"))
                {
                    me.twitter = false;
                }
                else if (url.endsWith("#disconnected_foursquare"))
                {
                    me.foursquare = false;
                }
                else if (url.endsWith("#disconnected_flickr"))
                {
                    me.flickr = false;
                }
                else if (url.endsWith("#disconnected_tumblr"))
                {
                    me.tumblr = false;
                }
                
                view.stopLoading();
                
                User.archiveUser(me);
                finish();
            }
            else if ((me != null) && (url.lastIndexOf("twitter_auth?denied=") != -1))
            {
                me.twitter = false;
                view.stopLoading();
                
                User.archiveUser(me);
                needReload = true;
            }
            // instagram auth URLs
            else if (url.lastIndexOf("instagram_auth") != -1)
            {
                // Sets the WebView's initial scale to 1 for Instagram auth pages.
                webView.setInitialScale(1);
            }
            else if (url.lastIndexOf("#error_") != -1)
            {
            	Log.d(TAG, "onPageStarted: url: " + url);
            }
        }
        
        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Full-URL match; a URL ending in "/settings#connect_twitter" matches the first
            // pattern, and WebView history is then cleared through the handler.
            if (Pattern.matches(TERMINAL_CONNECT_URL, url) ||
                Pattern.matches(TERMINAL_DISCONNECT_URL, url))
            {
                uiHandler.sendEmptyMessage(CLEAR_HISTORY);
            }
            
            // Always stops the spinner started in onPageStarted.
            uiHandler.sendEmptyMessage(HIDE_PROGRESS);
            
            if (needReload)
            {
                reloadPage();
                needReload = false;
            }
        }
        
        // Parcelable
        @Override
        public int describeContents()
        {
            // Writes nothing into a parcel and reports no special contents, so nothing about the
            // delegate's state is saved.
            return 0;
        }
        
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // nop
        }
    }

    /**
     * A single rectangle reused by the global layout listener on every pass. It is initialised at
     * construction, before onCreate registers that listener.
     */
    final Rect tmpRect = new Rect();
}
