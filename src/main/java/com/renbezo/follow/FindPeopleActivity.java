/*
 * Lists the current user's friends from the social service named in the intent, with an option to
 * follow them all. onResume reads the service name and loads on first show or when the service
 * changes. It also sets the header and empty-list texts, and shows the follow-all button only if
 * the user lacks auto-follow for that service. Tapping that button opens DIALOG_FOLLOW_ALL and
 * draws every visible row as followed. The dialog's Yes and No buttons send
 * Renbezo.autofollowUsers, and cancelling redraws each row's real state. Response handlers reach
 * the UI through handler messages, which handleMessage turns into closing the screen, cancelling,
 * or a toast.
 */
package com.renbezo.follow;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.renbezo.FollowableResultsAdapter;
import com.renbezo.HomeActivity;
import com.renbezo.R;
import com.renbezo.feed.FollowableAdapterController;
import com.renbezo.metrics.Metrics;
import com.renbezo.model.Person;
import com.renbezo.model.User;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpResponse;
import com.renbezo.net.http.JsonHttpResponseHandler;
import com.renbezo.util.DialogUtilities;
import com.renbezo.util.Macros;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Shows the user's Facebook or Twitter friends, with an option to follow them all.
 */
public class FindPeopleActivity extends FollowSearchActivity {
    /**
     * Dialog id passed to showDialog and built in onCreateDialog.
     */
    final static int DIALOG_FOLLOW_ALL = 2;

    /**
     * Intent extra key for the service name, compared against "facebook" and "twitter" throughout.
     */
    final static String EXTRA_SERVICE_NAME = "service-name";

    final static int MESSAGE_BASE = 12288;

    /**
     * Codes handled in handleMessage; for POP_NAV_STACK, a positive arg1 becomes the activity
     * result code.
     */
    final static int POP_NAV_STACK = MESSAGE_BASE + 1;
    final static int CANCEL_FOLLOW_ALL = MESSAGE_BASE + 2;
    final static int SHOW_TOAST = MESSAGE_BASE + 3;

    String friendService;
    View followAllButton;
    Dialog followAllDialog;
    /**
     * While true, both follow-all click listeners ignore clicks.
     */
    boolean ignoreTaps;
    /**
     * Set when the user chose Yes, so the success handler knows to store the auto-follow flag on
     * the user.
     */
    boolean autofollowRequested;
    Person person;

    //@formatter:off
    final Person mockPerson = new Person();
    /**
     * A logged-out user is sent to authentication instead; otherwise the button is disabled, the
     * dialog opens, and visible rows are drawn as followed before the server is asked.
     */
    View.OnClickListener followAllButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(android.view.View button) {
            if (!ignoreTaps && person != null) {
                if (User.isNotLoggedIn()) {
                    FindPeopleActivity.this.hideKeyboard();
                    HomeActivity.showAuthentication(FindPeopleActivity.this);
                } else {
                    button.setEnabled(false);
                    showDialog(DIALOG_FOLLOW_ALL);
                    setAllFollowed(true);
                }
            }
        }
    };

    /**
     * Draws the follow button of each row currently attached to the list from the shared
     * mockPerson, whose following flag is set true first; rows not yet created are not touched.
     */
    void setAllFollowed(boolean onOff) {
        FollowableAdapterController followController = this.followController;
        mockPerson.setFollowing(true);

        final AdapterView<?> list = this.listView;
        int len = list.getChildCount();

        // show every visible row as followed
        for (int i = 0; i < len; i++) {
            final View v = list.getChildAt(i);
            if (v != null) {
                View following = v.findViewById(com.renbezo.R.id.button);
                if (following != null) {
                    followController.setViewState(following, mockPerson);
                }
            }
        }
    }

    View.OnClickListener followAllDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(android.view.View button) {
            if (ignoreTaps || isFinishing())
                return;

            String service;
            boolean autofollow;

            // button1 is Yes (auto-follow the whole service), button2 is No; clicks from any other
            // view are ignored.
            if (button.getId() == android.R.id.button1) {
                autofollow = true;
            } else if (button.getId() == android.R.id.button2) {
                autofollow = false;
            } else
                return;

            // Choosing No with an empty friend list leaves nothing to follow, so the screen just
            // closes.
            if (!autofollow && (FindPeopleActivity.this.data == null || FindPeopleActivity.this.data.size() == 0)) {
                FindPeopleActivity.this.handler.sendEmptyMessage(POP_NAV_STACK);
            } else {
                if (FindPeopleActivity.this.followAllButton != null) {
                    FollowableAdapterController.showProgress(FindPeopleActivity.this.followAllButton);
                    FindPeopleActivity.this.followAllButton.setEnabled(false);
                }

                // Yes sends the service name lower-cased with Locale.US so the result doesn't
                // depend on the device locale; No sends a null service along with the loaded
                // friend list.
                service = (autofollow) ? FindPeopleActivity.this.friendService.toLowerCase(Locale.US) : null;
                FindPeopleActivity.this.autofollowRequested = autofollow;
                apiRequest = Renbezo.autofollowUsers(service, FindPeopleActivity.this.data, autofollowResponseHandler);
            }
        }
    };

    DialogInterface.OnCancelListener followAllCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // mockPerson is reset so it no longer draws as followed; each visible row is then
            // redrawn from the Person held in its ViewHolder tag, and rows without one are left as
            // they are.
            mockPerson.setFollowing(false);
            AdapterView<?> list = FindPeopleActivity.this.listView;
            int len = list.getChildCount();

            // restore the real follow state of every visible row
            for (int i = 0; i < len; i++) {
                View v = list.getChildAt(i);
                if (v != null) {
                    FollowableResultsAdapter.ViewHolder holder = (FollowableResultsAdapter.ViewHolder) v.getTag();
                    if (v != null && holder != null && holder.data != null && holder.data instanceof Person) {
                        Person person = (Person) holder.data;
                        if (person != null) {
                            FindPeopleActivity.this.followController.setViewState(v.findViewById(com.renbezo.R.id.button), person);
                        } else {
                            FindPeopleActivity.this.followController.setViewState(v.findViewById(com.renbezo.R.id.button), mockPerson);
                        }
                    }
                }
            }

            // Re-enables the follow-all button and closes the dialog if it is still up, so the
            // user can try again.
            if (FindPeopleActivity.this.followAllButton != null) {
                FollowableAdapterController.hideProgress(FindPeopleActivity.this.followAllButton);
                FindPeopleActivity.this.followAllButton.setEnabled(true);
            }
            if (FindPeopleActivity.this.followAllDialog != null && FindPeopleActivity.this.followAllDialog.isShowing()) {
                FindPeopleActivity.this.followAllDialog.dismiss();
            }
        }
    };

    final JsonHttpResponseHandler autofollowResponseHandler = new JsonHttpResponseHandler() {
        @Override
        public void onFinish(JSONObject response, AsyncHttpResponse e) {
            Log.d("FollowSearch", "autofollow onFinish() response: " + response);

            // A status of 500 or more is treated as lost authorization for the service;
            // forceReAuth clears the connection and closes the screen.
            int code = Renbezo.getStatusCode(response, e);
            if (code >= 500) {
                FindPeopleActivity.this.forceReAuth();
            } else {
                if (FindPeopleActivity.this.autofollowRequested) {
                    FindPeopleActivity.this.setUserAutoFollow();
                }
                FindPeopleActivity.this.broadcastDataChanged();

                // On success, the stored user flag is set when auto-follow was chosen, and listeners
                // are notified before the screen closes, so earlier screens see the new follow state.
                FindPeopleActivity.this.handler.sendEmptyMessage(POP_NAV_STACK);
            }
        }

        @Override
        public void onFailure(JSONObject response, AsyncHttpResponse e) {
            Log.d("FollowSearch", "autofollow onFailure() response: " + response);

            int code = Renbezo.getStatusCode(response, e);
            if (code >= 500) {
                FindPeopleActivity.this.forceReAuth();
            } else {
                // Other failures schedule a ping, notify listeners, and queue a retry toast before
                // POP_NAV_STACK; the handler takes messages in the order sent, so the toast is
                // shown before the close is handled.
                Macros.FS_PING_SERVICE().schedulePing(true, false);

                FindPeopleActivity.this.broadcastDataChanged();

                String msg = FindPeopleActivity.this.getString(R.string.please_try_again);
                FindPeopleActivity.this.handler.sendMessage(FindPeopleActivity.this.handler.obtainMessage(SHOW_TOAST, msg));
                friendService = null;
                FindPeopleActivity.this.handler.sendEmptyMessage(POP_NAV_STACK);
            }
        }
    };

    //@formatter:on

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The button is optional in the header layout; the listener is attached only if it is
        // found.
        followAllButton = listHeader.findViewById(R.id.follow_all_button);
        if (followAllButton != null) {
            followAllButton.setOnClickListener(followAllButtonListener);
        }

        // metrics
        if (savedInstanceState == null) {
            Metrics.log(Metrics.FindPeople.find_people, getMetricsSubscreen(), Metrics.Explore.viewed, null);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets the next onResume read the new service extra rather than the
        // original one.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // get extras and verify
        boolean serviceChanged = false;
        Bundle state = getIntent().getExtras();
        if (state != null) {
            String friendService = state.getString(EXTRA_SERVICE_NAME);
            if (friendService != null) {
                // A missing extra keeps the previous service; the service counts as changed only
                // when a different name arrives.
                serviceChanged = !friendService.equals(this.friendService);
                this.friendService = friendService;
            }
        }

        User user = User.currentUser();
        // The first resume loads friends for the current user; later resumes reload only if the
        // service changed.
        if (person == null) {
            initWithPerson(user);
        } else if (serviceChanged) {
            initWithPerson(person);
        }

        TextView tv = null;

        // set the title
        tv = (TextView) listHeader.findViewById(R.id.title);
        if (tv != null && friendService != null) {
            int rid = 0;
            if ("facebook".equals(friendService)) {
                rid = R.string.find_facebook_friends;
            } else if ("twitter".equals(friendService)) {
                rid = R.string.find_twitter_friends;
            }

            if (rid != 0)
                tv.setText(rid);
        }

        if (emptyView != null) {
            tv = (TextView) emptyView.findViewById(R.id.empty_message);
            if (friendService != null) {
                int rid = 0;
                if ("facebook".equals(friendService)) {
                    rid = R.string.friends_finder_all_followed_facebook;
                } else if ("twitter".equals(friendService)) {
                    rid = R.string.friends_finder_all_followed_twitter;
                }

                if (rid != 0)
                    tv.setText(rid);
            }

            Resources r = getResources();
            int min = (int) r.getDimension(R.dimen.empty_message_min_height);
            tv.setMinHeight(min);
        }

        // set the follow_all button
        boolean hasAutoFollow = false;
        // The button shows only when auto-follow is off for this service; e.g. "twitter" with
        // autofollow_twitter true gives GONE, and an unknown service or no user also hides it.
        if (user != null) {
            if ("facebook".equals(friendService)) {
                hasAutoFollow = !user.autofollow_facebook;
            } else if ("twitter".equals(friendService)) {
                hasAutoFollow = !user.autofollow_twitter;
            }
        }

        if (followAllButton != null) {
            followAllButton.setVisibility(hasAutoFollow ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        ignoreTaps = false;
    }

    /**
     * Resets the list and shows the loading view before setting person and asking for the first
     * page.
     */
    void initWithPerson(Person p) {
        resetUI();

        showLoadingView();

        this.person = p;
        loadNextPage();
    }

    @Override
    ViewGroup getHeaderView() {
        return (ViewGroup) getLayoutInflater().inflate(com.renbezo.R.layout.find_people_header, null);
    }

    @Override
    protected boolean hasMorePages() {
        // only one page of results when finding friends
        return false;
    }

    @Override
    void loadNextPage() {
        if (!loadingData) {
            loadingData = true;

            // Progress is shown only when findFriends returned a request.
            currentPage++;
            apiRequest = Renbezo.findFriends(friendService, currentPage, apiResponseHandler);
            if (apiRequest != null) {
                setActionBarProgress(true);
            }
        }
    }

    @Override
    void doSearch() {
    }

    @Override
    Enum<?> getMetricsSubscreen() {
        Enum<?> sub = null;

        Bundle b = this.getIntent().getExtras();
        // Reads the service straight from the intent rather than the field, so the name is right
        // in onCreate, before onResume has copied it.
        final String friendService = (b != null) ? b.getString(EXTRA_SERVICE_NAME) : null;
        if ("facebook".equals(friendService)) {
            sub = Metrics.FindPeople.facebook_friends;
        } else if ("twitter".equals(friendService)) {
            sub = Metrics.FindPeople.twitter_friends;
        }

        return sub;
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;

        // Once the activity is finishing, every message is consumed with no action.
        if (isFinishing()) {
            handled = true;
        } else {
            switch (msg.what) {
                case POP_NAV_STACK:
                    int code = msg.arg1;
                    // A positive arg1, as set by forceReAuth, ends the activity with that result
                    // code and an Intent with action "retry", but only while friendService is set;
                    // arg1 of 0 just finishes.
                    if (code > 0) {
                        if (friendService != null) {
                            Intent data = new Intent("retry");
                            setResult(code, data);
                            finish();
                        }
                    } else {
                        finish();
                    }
                    handled = true;
                    break;

                case CANCEL_FOLLOW_ALL:
                    followAllCancelListener.onCancel(followAllDialog);
                    handled = true;
                    break;

                case SHOW_TOAST:
                    if (msg.obj != null) {
                        Toast.makeText(this, (String) msg.obj, Toast.LENGTH_LONG).show();
                    }
                    // The string is released from the message after it is shown.
                    msg.obj = null;
                    handled = true;
                    break;

                default:
                    handled = super.handleMessage(msg);
                    break;
            }
        }

        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;

        switch (id) {
            case DIALOG_FOLLOW_ALL:
                //@formatter:off
                d = DialogUtilities.newCustomDialog(this, R.layout.dialog);
                TextView tv = (TextView) d.findViewById(android.R.id.title);
                tv.setText(R.string.friends_follow_all_dialog_title);

                int rid = 0;
                if ("facebook".equals(this.friendService)) {
                    rid = R.string.friends_follow_all_facebook;
                } else if ("twitter".equals(this.friendService)) {
                    rid = R.string.friends_follow_all_twitter;
                }

                tv = (TextView) d.findViewById(android.R.id.message);
                tv.setText(rid);

                tv = (TextView) d.findViewById(android.R.id.button1);
                tv.setText(R.string.yes);
                tv.setOnClickListener(followAllDialogListener);

                tv = (TextView) d.findViewById(android.R.id.button2);
                tv.setOnClickListener(followAllDialogListener);
                tv.setText(R.string.no);

                d.setCancelable(true);
                d.setOnCancelListener(followAllCancelListener);
                followAllDialog = d;
                break;
                //@formatter:on
        }

        // Ids this class doesn't build are left to the superclass.
        if (d == null) {
            d = super.onCreateDialog(id);
        }

        return d;
    }

    /**
     * Sets the auto-follow flag for the current service, saves the user to disk, then installs it
     * as the current user, so the next onResume hides the follow-all button.
     */
    void setUserAutoFollow() {
        User user = User.currentUser();
        if (user != null) {
            if ("facebook".equals(this.friendService)) {
                user.autofollow_facebook = true;
            } else if ("twitter".equals(this.friendService)) {
                user.autofollow_twitter = true;
            }

            // save on disk
            User.archiveUser(user);
            // save in memory
            User.setCurrentUser(user);
        }
    }

    void broadcastDataChanged() {
        // Tells broadcast receivers of this action that follow states may have changed.
        Intent i = new Intent("followableadaptercontroller.follow_changed");
        FindPeopleActivity.this.sendBroadcast(i);
    }

    @Override
    protected boolean handle500Error(JSONObject response, AsyncHttpResponse e) {
        // Every 500 response that reaches this override goes to forceReAuth and is reported as
        // handled.
        forceReAuth();
        return true;
    }

    /**
     * Clears the user's connected flag for the service and saves the user. It then closes the
     * screen through POP_NAV_STACK with result code 4096 for Facebook or 4097 for Twitter. Any
     * other service does nothing.
     */
    void forceReAuth() {
        if ("facebook".equals(this.friendService)) {
            User user = User.currentUser();
            user.facebook = false;
            User.archiveUser(user);

            Message m = handler.obtainMessage(POP_NAV_STACK);
            m.arg1 = 4096;
            handler.sendMessage(m);

        } else if ("twitter".equals(this.friendService)) {
            User user = User.currentUser();
            user.twitter = false;
            User.archiveUser(user);

            Message m = handler.obtainMessage(POP_NAV_STACK);
            m.arg1 = 4097;
            handler.sendMessage(m);
        }
    }
}
