/*
 * Shows one profile's list of followed people, followers, followed places, followed dishes or
 * areas of expertise, chosen by an integer passed in the fragment arguments. onResume picks the
 * list kind and calls loadNextPage, which sends a paged request. responseHandler parses each reply
 * into Followable objects and hands them to addData, which posts them to the fragment's Handler so
 * the list is changed on the handler's thread. handleMessage also takes the ScrollController
 * signals: those download and cross-fade avatars, and they reveal the footer, which fetches the
 * next page after a delay. The loadingData and currentPage fields are shared by these paths, and a
 * failed load rolls them back so the same page can be asked for again.
 */
package com.renbezo.profile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renbezo.BaseActivity;
import com.renbezo.CustomDialogFragment;
import com.renbezo.FollowableResultsAdapter;
import com.renbezo.RenbezoApplication;
import com.renbezo.HomeActivity;
import com.renbezo.R;
import com.renbezo.browse.BrowseActivity;
import com.renbezo.drawable.CrossFadeDrawable;
import com.renbezo.feed.ExpertiseFeedActivity;
import com.renbezo.feed.FollowableAdapterController;
import com.renbezo.metrics.Metrics;
import com.renbezo.model.Followable;
import com.renbezo.model.Item;
import com.renbezo.model.Person;
import com.renbezo.model.Place;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpClient;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.net.http.AsyncHttpResponse;
import com.renbezo.net.http.DownloadHttpResponseHandler;
import com.renbezo.net.http.JsonHttpResponseHandler;
import com.renbezo.place.PlaceActivity;
import com.renbezo.util.Macros;
import com.renbezo.util.ViewUtilities;
import com.renbezo.widget.ScrollController;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Display a list of Followable objects
(e.g. followers, following, experts, etc)
 */
public class ProfileListFragment extends Fragment implements AdapterView.OnItemClickListener,
  Handler.Callback {
  static final String TAG = "ProfileList";

  /** Cross-fade duration for avatar and place icon images */
  static final int IMAGE_TRANSITION_DURATION = 500;

  /**
   * Delay in milliseconds between showing the loading footer and the FETCH_NEXT_PAGE message that
   * actually requests the next page.
   */
  static final int FETCH_NEXT_GRACE_DELAY = 1500;

  /**
   * The fragment's own message codes are MESSAGE_BASE plus 1 to 7. handleMessage tries them in its
   * first switch and passes any code it does not match to the ScrollController cases.
   */
  static final int MESSAGE_BASE = 4096;
  static final int HIDE_PROGRESS = MESSAGE_BASE + 1;
  static final int HIDE_LOADING_VIEW = MESSAGE_BASE + 2;
  static final int ADD_AND_REFRESH_DATA = MESSAGE_BASE + 3;
  static final int HIDE_EMPTY_MSG = MESSAGE_BASE + 4;
  static final int SHOW_EMPTY_MSG = MESSAGE_BASE + 5;
  static final int FETCH_NEXT_PAGE = MESSAGE_BASE + 6;
  static final int RETRY_LOAD = MESSAGE_BASE + 7;

  /**
   * List kinds read from ARG_DATA_TYPE. The kind selects the request and its includeAs value in
   * loadNextPage, the parser in responseHandler, the header string and the screen opened on a row
   * click.
   */
  public static final int TYPE_PERSON_FOLLOWING = 1;
  public static final int TYPE_PERSON_FOLLOWER = 2;
  public static final int TYPE_PLACE = 3;
  public static final int TYPE_DISH = 4;
  public static final int TYPE_ITEM_EXPERTS = 5;
  /** Key used to pass #TYPE_* in arguments */
  public static final String ARG_DATA_TYPE = "data-type";

  /** View handler */
  Handler handler = new Handler(this);

  /** Listview */
  ListView listView;
  /** List adapter */
  FollowableResultsAdapter adapter;
  /** List data */
  LinkedList<Followable> data = null;
  /** Scroll detector */
  ScrollController scrollController;
  /** List header */
  View listHeader;
  /** List footer */
  View listFooter;

  /** Follow controller */
  FollowableAdapterController followController;

  /**
   * The page request in flight, kept so loadNextPage can cancel it before starting another.
   */
  AsyncHttpRequest apiRequest = null;

  /** Page load state */
  boolean loadingData;
  /** Current page of results */
  int currentPage = 0;
  /** Total number of pages */
  int totalPages = 0;

  /** Reference to person used for search */
  Person person;

  /** Simple image download client */
  AsyncHttpClient downloadClient;
  /** Image download handler */
  DownloadHttpResponseHandler downloadHandler = new DownloadHttpResponseHandler() {
    // Each finished avatar download runs updateImages, which cross-fades in every visible avatar
    // that is now cached, not just the one that arrived.
    @Override
    public void onFinish(AsyncHttpResponse response) {
      updateImages();
    }
    @Override
    public void onFailure(AsyncHttpResponse response) {
      Log.e(TAG, "downloadHandler.onFailure("+response+")");
    }
  };

  /**
   * Kind of the list now shown. onResume compares it with the argument to decide whether the old
   * rows must be dropped.
   */
  int dataType;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    return inflater.inflate(R.layout.list, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // Builds the list, header, footer, adapter and controllers once per view. The casts need the
    // host to be a ProfileActivity, and a BaseActivity for the follow controller.
    super.onActivityCreated(savedInstanceState);

    // Get person
    if (person == null) {
      ProfileActivity activity = (ProfileActivity) getActivity();
      person = activity.getPerson();
    }

    View view = getView();
    Activity activity = getActivity();

    listView = (ListView) view.findViewById(android.R.id.list);
    listView.setDividerHeight(0);
    listView.setCacheColorHint(0);
    listView.setBackgroundResource(R.drawable.browse_bg);
    // A transparent selector and a zero cache colour hint let the browse background show through
    // rows while they are pressed or scrolled.
    listView.setSelector(new ColorDrawable(0));
    listView.setOnItemClickListener(this);

    // Create list header
    listHeader = getHeaderView();
    // Header and footer are added before setAdapter, because older ListView versions accept them
    // only in that order. Both shift row positions, so the header sits at position 0.
    listView.addHeaderView(listHeader);

    // Create list footer
    listFooter = getFooterView();
    listView.addFooterView(listFooter);

    // Setup list adapter
    data = new LinkedList<Followable>();
    // The adapter wraps the same LinkedList that handleMessage appends to, so a change is shown
    // only after notifyDataSetChanged.
    adapter = new FollowableResultsAdapter(activity, getRowLayoutId(), data);

    // Assign adapter
    listView.setAdapter(adapter);

    // Setup list scroll controller
    scrollController = new ScrollController(listView, handler);

    // Setup follow unfollow
    followController = new FollowableAdapterController((BaseActivity)getActivity(), listView, R.id.button);
    // The follow controller is given R.id.button, the id of the follow button inside each row
    // layout.
    adapter.setFollowController(followController);
    adapter.setScrollController(scrollController);

    // Create download client
    downloadClient = Renbezo.getClient();
  }

  @Override
  public void onResume() {
    // Decides whether to start over. The list is cleared and paging is reset when the argument
    // names a different kind or when nothing is loaded yet, for example when the argument changes
    // from TYPE_PERSON_FOLLOWER (2) to TYPE_PERSON_FOLLOWING (1).
    super.onResume();
    final ProfileActivity activity = (ProfileActivity) this.getActivity();

    // Get person
    if (person == null) {
      if (activity != null)
        person = activity.getPerson();
    }

    Bundle bundle = getArguments();
    if (bundle != null) {
      int newDataType = bundle.getInt(ARG_DATA_TYPE);

      if (newDataType != dataType || data == null || data.size() == 0) {
        if (data != null) {
          data.clear();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }

        // Reset page state
        currentPage = 0;
        // Both counters go back to 0, so the next loadNextPage increments currentPage and asks for
        // page 1.
        totalPages = 0;

        // Set filters
        dataType = newDataType;

        // Update header text
        if (listHeader != null && listHeader instanceof TextView)
          ((TextView)listHeader).setText(getHeaderText());
      }
    }

    // If no data yet, load the first page
    if (data.size() == 0)
      loadNextPage();

    // Registered on every resume and unregistered in onPause, so follow-change broadcasts are only
    // handled while the fragment is resumed.
    if (activity != null) {
      activity.registerReceiver(broadcastReceiver, new IntentFilter("followableadaptercontroller.follow_changed"));
    }
  }

  /**
   * Logs a metric when a follow changes on a person list. If the broadcast carries a Followable
   * that is no longer followed (an unfollow), it returns without logging. A broadcast without that
   * extra is still logged.
   */
  final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("followableadaptercontroller.follow_changed".equals(action)) {
        if (intent.hasExtra("followableadaptercontroller.data")) {
          Parcelable parcelable = intent.getParcelableExtra("followableadaptercontroller.data");
          if (parcelable instanceof Followable) {
            Followable followablePerson = (Followable) parcelable;
            if (followablePerson != null) {
              if (!followablePerson.isFollowing())
                return;
            }
          }
        }

        String followScreenLabel = null;
        // Only the following and follower lists have a screen label. For the other kinds the label
        // stays null and nothing is logged.
        switch (dataType) {
          case TYPE_PERSON_FOLLOWING:
            followScreenLabel = "person_following";
            break;
          case TYPE_PERSON_FOLLOWER:
            followScreenLabel = "person_follower";
            break;
        }

        if (followScreenLabel != null) {
          Metrics.log(followScreenLabel,
            null,
            Metrics.Person.followed.name(),
            Metrics.Person.followed_person.name());
        }
      }
    }
  };
  @Override
  public void onPause() {
    super.onPause();

    ProfileActivity activity = (ProfileActivity) this.getActivity();
    if (activity != null) {
      // Balances the registerReceiver call in onResume.
      activity.unregisterReceiver(broadcastReceiver);
    }
  }

  @Override
  public void onDestroyView() {
    // Releases the rows, adapter and list references. After this, handleMessage sees a null
    // listView or data and swallows any message still queued.
    if (data != null) {
      data.clear();
      data = null;
    }

    adapter = null;
    if (listView != null) {
      listView.onWindowFocusChanged(false);
      listView.setAdapter(null);
      listView.setOnItemClickListener(null);
      ViewUtilities.unbindReferences(listView);
      listView = null;
    }

    if (listHeader != null)
      listHeader.setOnClickListener(null);

    if (scrollController != null)
      scrollController.release();

    super.onDestroyView();
  }

  /**
   * Handle activity animations
   */
  @Override
  public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
    // The transit value is tested bit by bit against two masks. For example, 0x2002 shares no bit
    // with 0x1001, so it reaches the second test and slides out to the right. A value matching
    // both masks slides in, because the first test wins.
    final Animation result;

    // Slide in from the left on entry, slide out to the right on exit
    if ((transit & 0x1001) != 0) {
      result = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_in);
    } else if ((transit & 0x2002) != 0) {
      result = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_out);
    } else {
      // Else, no animation
      result = null;
    }

    return result;
  }

  /**
   * List item clicked
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Rows are identified by the ViewHolder stored as the view's tag. The header TextView has no
    // such tag, so a click on it does nothing.
    final Activity activity = getActivity();

    if (isResumed() && activity != null && !activity.isFinishing() && view != null) {
      // Open the screen for the clicked row
      FollowableResultsAdapter.ViewHolder holder =
        (FollowableResultsAdapter.ViewHolder) view.getTag();

      if (holder != null && holder.data != null) {
        switch (dataType) {
          case TYPE_PERSON_FOLLOWING:
          case TYPE_PERSON_FOLLOWER:
            if (holder.data instanceof Person) {
              // This local person is the clicked row and shadows the field. The expertise case
              // further down uses the field, which is the profile's owner.
              Person person = (Person) holder.data;
              Intent intent = new Intent(getActivity(), ProfileActivity.class);
              intent.putExtra("person-id", person.uid);
              intent.putExtra("person", person);
              startActivity(intent);
            }
            break;
          case TYPE_PLACE:
            if (holder.data instanceof Place) {
              final Place place = (Place) holder.data;
              Intent intent = new Intent(getActivity(), PlaceActivity.class);
              intent.putExtra("place", place);
              startActivity(intent);
            }
            break;
          case TYPE_DISH:
            if (holder.data instanceof Item) {
              final Item dish = (Item) holder.data;
              Intent intent = new Intent(getActivity(), BrowseActivity.class);
              // A dish row opens a browse search for the dish name rather than a screen for the
              // dish itself.
              intent.putExtra("search-term", dish.name);
              startActivity(intent);
            }
            break;
          case TYPE_ITEM_EXPERTS:
            if (holder.data instanceof Person.Expertise) {
              final Person.Expertise expertise = (Person.Expertise) holder.data;
              Intent intent = new Intent(getActivity(), ExpertiseFeedActivity.class);

              intent.putExtra("person", person);
              intent.putExtra("expertise-id", expertise.id);
              intent.putExtra("expertise-name", expertise.name);

              startActivity(intent);
            }
            break;
        }
      }
    }
  }

  @Override
  public boolean handleMessage(Message msg) {
    final Activity activity = getActivity();
    // Once the activity is gone the message is reported as handled, so nothing else acts on it.
    if (activity == null || activity.isFinishing())
      return true;

    boolean result = false;

    if (listView != null && data != null) {
      switch (msg.what) {
        case ADD_AND_REFRESH_DATA: {
          // Appends a page of parsed rows, drops the message's reference to the list, starts
          // avatar loading through ON_IDLE and clears loadingData. Only after that can another
          // page be requested.
          if (msg.obj != null && msg.obj instanceof List<?>) {
            @SuppressWarnings("unchecked")
            final List<Followable> newResults = (List<Followable>) msg.obj;

            data.addAll(newResults);
            if (adapter != null)
              adapter.notifyDataSetChanged();

            msg.obj = null;

            // Scroll, load images
            handler.sendEmptyMessage(ScrollController.ON_IDLE);
            // Clear progress
            setActionBarProgress(Boolean.FALSE);

            loadingData = false;
          }
          result = true;
        }
        break;
        // Collapses repeated fetch requests into one. Positions count the header as 0, so with 20
        // rows the rows are 1 to 20. A last visible position of 20 or more means the final row or
        // the footer is on screen, and the next page is loaded.
        case FETCH_NEXT_PAGE:
          // Remove extra pending messages
          handler.removeMessages(FETCH_NEXT_PAGE);

          // Load next page only once the end of the data is visible
          if ((listView.getLastVisiblePosition()) >= data.size()) {
            setActionBarProgress(Boolean.TRUE);
            loadNextPage();
          }

          result = true;
          break;
        case HIDE_PROGRESS:
          // Clear progress
          setActionBarProgress(false);
          result = true;
          break;
        case HIDE_LOADING_VIEW:
          hideLoadingView();
          result = true;
          break;
        case RETRY_LOAD:
          loadNextPage();
          result = true;
          break;
        default:
          result = false;
          break;
      }

      // Codes the first switch did not claim are treated as ScrollController notifications.
      if (!result) {
        switch (msg.what) {
          case ScrollController.ON_IDLE: {
            // Download and show images unless the list is flinging
            handler.removeMessages(ScrollController.ON_IDLE);
            if (scrollController.getScrollState() != 2) doIdle();
          }
          result = true;
          break;
          case ScrollController.ON_LOAD_IMAGES:
            // Update any visible thumbnails
            updateImages();
            result = true;
            break;
          case ScrollController.ON_NEXT_PAGE:
            // Check if more pages to load
            handler.removeMessages(ScrollController.ON_NEXT_PAGE);
            // Shows the footer only when no page is loading and more pages remain. For example,
            // currentPage 2 of totalPages 3 shows it, and showLoadingView schedules the fetch 1500
            // ms later.
            if (!loadingData && currentPage < totalPages) {
              showLoadingView();
            }
            result = true;
            break;
          // Scrolling has resumed, so every queued avatar download tagged IMAGE_DOWNLOAD_TAG is
          // cancelled.
          case ScrollController.ON_NOT_IDLE:
            // Cancel all avatar download requests
            downloadClient.cancelRequests(ViewUtilities.IMAGE_DOWNLOAD_TAG, true);

            result = true;
            break;
        }
      }
    } else {
      // Either the list or data models are not set yet
      result = true;
    }

    return result;
  }

  /**
   * Handle idle state
   */
  public void doIdle() {
    // Walks only the rows on screen. For each row still waiting for a Person avatar that is not
    // cached, it starts a download. updateImages then runs at once to fade in avatars that are
    // already cached, and each finished download runs it again through downloadHandler.
    ListView lv = listView;
    AsyncHttpClient client = downloadClient;
    AsyncHttpRequest dlRequest;
    final int childCnt = lv.getChildCount();
    View child;
    FollowableResultsAdapter.ViewHolder holder;
    boolean downloading = false;

    // Start downloading uncached images first
    for(int i = 0; i < childCnt; i++) {
      child = lv.getChildAt(i);

      if(child == null) continue;

      holder = (FollowableResultsAdapter.ViewHolder) child.getTag();
      if (holder != null && holder.queryAvatar && holder.data != null) {
        if (holder.data instanceof Person) {
          Person person = (Person) holder.data;
          if (person != null && !person.hasAvatarCached()) {
            // The request is tagged IMAGE_DOWNLOAD_TAG so that ON_NOT_IDLE can cancel it. When get
            // returns null, no download is started for that row.
            dlRequest = client.get(ViewUtilities.IMAGE_DOWNLOAD_TAG, person.avatarUrl, downloadHandler);
            if (dlRequest != null) {
              dlRequest.execute();
            }
          }
        }
      }
    }

    if (!downloading) {
      // Update images that can be cross-faded
      updateImages();
    }
  }

  /**
   * Update avatar images on-screen
   */
  private void updateImages() {
    // The pending-image flag in ScrollController is cleared even when the view is being removed,
    // so the flag cannot stay set.
    if (getActivity() == null || getActivity().isFinishing())
      return;

    // Reset load state
    if (scrollController != null)
      scrollController.clearPendingLoadImages();

    if (isRemoving() || isDetached() || listView == null)
      return;

    final ListView lv = listView;

    final int childCnt = lv.getChildCount();
    Person person;
    View v;
    FollowableResultsAdapter.ViewHolder holder;
    Bitmap bm;

    // Cross-fade in any avatars that are now cached
    for (int i = 0; i < childCnt; i++) {
      v = lv.getChildAt(i);
      // The header's null tag gives a null holder, so the header is skipped.
      holder = (FollowableResultsAdapter.ViewHolder) v.getTag();
      if (holder != null && holder.queryAvatar && holder.data != null) {
        if (holder.data instanceof Person) {
          person = (Person) holder.data;
          if (person != null) {
            // A null bitmap leaves queryAvatar true, so the row is tried again on a later pass.
            bm = person.getAvatarImage(null);
            if (bm != null) {
              final CrossFadeDrawable d = holder.iconTransition;
              d.setEnd(bm);
              holder.icon.setImageDrawable(d);
              d.startTransition(IMAGE_TRANSITION_DURATION);
              // Clearing queryAvatar stops this row from fading again or being downloaded again.
              holder.queryAvatar = false;
            }
          }
        }
      }
    }

    // The above transitions do not cause the listview to invalidate
    lv.invalidate();
  }

  /**
   * A convenience method to set the progress state of the parent activity's action bar
   */
  void setActionBarProgress(Boolean onOff) {
    // The host must be a BaseActivity, and a finishing activity is left alone.
    BaseActivity activity = (BaseActivity) getActivity();
    if (activity != null && !activity.isFinishing())
      activity.setActionBarProgress(onOff);
  }

  /**
   * Make loading view visible
   */
  void showLoadingView() {
    // Footer visibility and the delayed fetch go together. FETCH_NEXT_PAGE still checks that the
    // end of the list is visible before loading.
    if (listFooter != null)
      listFooter.setVisibility(View.VISIBLE);

    // Automatically load next page after a brief grace period
    handler.sendEmptyMessageDelayed(FETCH_NEXT_PAGE, FETCH_NEXT_GRACE_DELAY);
  }

  /**
   * Hide loading view
   */
  void hideLoadingView() {
    // INVISIBLE rather than GONE keeps the footer's space in the list.
    if (listFooter != null)
      listFooter.setVisibility(View.INVISIBLE);
  }


  /**
   * Returns null when person is not set yet or the kind is unknown. The place and dish lists reuse
   * the following header string.
   */
  String getHeaderText() {
    String headerText = null;

    switch (dataType) {
      case TYPE_PERSON_FOLLOWING:
        if (person != null)
          headerText = getString(R.string.profile_follow_list_header, person.name);
        break;
      case TYPE_PERSON_FOLLOWER:
        if (person != null)
          headerText = getString(R.string.profile_follow_follower_list_header, person.name);
        break;
      case TYPE_PLACE:
        if (person != null)
          headerText = getString(R.string.profile_follow_list_header, person.name);
        break;
      case TYPE_DISH:
        if (person != null)
          headerText = getString(R.string.profile_follow_list_header, person.name);
        break;
      case TYPE_ITEM_EXPERTS:
        if (person != null)
          headerText = getString(R.string.profile_follow_title_list_header, person.name);
        break;
    }

    return headerText;
  }
  int getRowLayoutId() {
    return R.layout.profile_row_item;
  }

  /**
   * The header is a plain TextView, so onResume can update its text through the instanceof check.
   */
  View getHeaderView() {
    final Activity activity = this.getActivity();

    // Create list header
    TextView header = new TextView(activity);
    header.setTextAppearance(activity, R.style.ProfileHeaderText);
    header.setText(getHeaderText());
    header.setClickable(false);

    final int textPadding = getResources().getDimensionPixelOffset(R.dimen.profile_table_margin);
    header.setPadding(textPadding, textPadding, textPadding, textPadding);

    header.setFocusable(false);

    return header;
  }

  View getFooterView() {
    // Inflate footer (loading view)
    View view =
      this.getLayoutInflater(null).inflate(R.layout.profile_list_footer, null);
    view.setClickable(false);
    view.setFocusable(false);
    return view;
  }

  /**
   * Append data to list
   */
  boolean addData(List<Followable> newResults) {
    // Returns true on every path. firstQuery is decided from the size before the new rows are
    // added, and the rows themselves are added later, when ADD_AND_REFRESH_DATA is handled.
    final Activity activity = getActivity();
    // Do nothing if activity can't reference UI handling
    if (activity == null || activity.isFinishing())
      return true;

    final int oldSize = (data != null ? data.size() : 0);
    final boolean firstQuery = (oldSize == 0);
    boolean viewData = true;
    Message msg;

    if (firstQuery)
      handler.sendEmptyMessage(SHOW_EMPTY_MSG);
    else
      handler.sendEmptyMessage(HIDE_EMPTY_MSG);

    msg = handler.obtainMessage(ADD_AND_REFRESH_DATA, newResults);

    handler.sendMessage(msg);

    return viewData;
  }

  /**
   * Load next page if more pages exist
   */
  void loadNextPage() {
    // Double check state
    if (loadingData)
      return;

    // Set flag before networking
    loadingData = true;
    // The page number moves forward before the request is sent, and endFailedPageLoad moves it
    // back if the load fails.
    currentPage++;
    int includeAs = -1;

    // A new request replaces and cancels any earlier one, so only the latest reply is expected.
    if (apiRequest != null) {
      // Cancel pending request
      apiRequest.cancel(true);
    }

    // includeAs picks the following category: 1 for people, 2 for places, 3 for dishes. Experts
    // set 0 and followers keep -1, so neither passes the test below and each goes to its own
    // request.
    switch (dataType) {
      //User following = 1
      case TYPE_PERSON_FOLLOWING:
        includeAs = 1;
        break;
      // Place following = 2
      case TYPE_PLACE:
        includeAs = 2;
        break;
      // Dish following = 3
      case TYPE_DISH:
        includeAs = 3;
        break;
      case TYPE_ITEM_EXPERTS:
        includeAs = 0;
        break;
    }
    if (includeAs > 0) {
      // person must be set by now, because its uid names whose list is fetched.
      apiRequest = Renbezo.following(person.uid, includeAs, currentPage, responseHandler);
      setActionBarProgress(Boolean.TRUE);
    } else if (dataType == TYPE_PERSON_FOLLOWER) {
      // Make follower request
      apiRequest = Renbezo.followers(person.uid, currentPage, responseHandler);
      setActionBarProgress(Boolean.TRUE);
    } else if (dataType == TYPE_ITEM_EXPERTS) {
      // Make expertise request
      apiRequest = Renbezo.expertises(person.uid, currentPage, responseHandler);
      setActionBarProgress(Boolean.TRUE);
    }
  }

  /** Response handler for the followable list request */
  JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
    // Handles each reply. A null response, a status outside 200 to 299, or a reply without the
    // expected array ends the load as failed. Otherwise the rows are parsed and passed to addData,
    // and loadingData stays true until that message is handled.
    @Override
    public void onFinish(AsyncHttpResponse response) {
      final Activity activity = getActivity();
      if (activity == null || activity.isFinishing())
        return;

      JSONObject jsonResponse;
      JSONArray jsonItems = null;

      if (response == null) {
        // connection or networking error
        endFailedPageLoad();
        handler.sendEmptyMessage(HIDE_PROGRESS);
      } else if (response.statusCode < 200 || response.statusCode > 299) {
        // Fail on bad response status
        endFailedPageLoad();
        handleError(null);
      } else {
        // Accept success response

        // Take the response data and clear the reference on the response
        jsonResponse = (JSONObject) response.data;
        response.data = null;
        final int displayType = dataType;
        // The expert list sits in data.item_experts, while the other kinds read data as an array
        // directly.
        if (displayType != TYPE_ITEM_EXPERTS)
          jsonItems = jsonResponse.optJSONArray("data");
        else {
          JSONObject dataObject = jsonResponse.optJSONObject("data");
          if (dataObject != null) {
            jsonItems = dataObject.optJSONArray("item_experts");
          }
        }
        if (jsonItems != null) {
          // Read total number of pages
          totalPages = jsonResponse.optInt("total", 0);
          if (totalPages == 0) {
            totalPages = Renbezo.getTotalPages(jsonResponse);
          }
          // All available data obtained
          if (currentPage >= totalPages) {
            handler.sendEmptyMessage(HIDE_LOADING_VIEW);
          }

          final int count = jsonItems.length();
          ArrayList<Followable> results = new ArrayList<Followable>(count);
          try {
            // Rows with uid 0, or an expertise id below 0, are dropped. A JSONException stops the
            // loop, but the rows parsed before it are still added.
            for (int i = 0; i < count; i++) {
              if (TYPE_PERSON_FOLLOWER == displayType || TYPE_PERSON_FOLLOWING == displayType) {
                Person follower = new Person(jsonItems.getJSONObject(i));
                if (follower.uid != 0)
                  results.add(follower);
              } else if (TYPE_PLACE == displayType) {
                Place place = new Place(jsonItems.getJSONObject(i));
                if (place.uid != 0)
                  results.add(place);
              } else if (TYPE_DISH == displayType) {
                Item item = new Item(jsonItems.getJSONObject(i));
                if (item.uid != 0)
                  results.add(item);
              } else if (TYPE_ITEM_EXPERTS == displayType) {
                Person.Expertise expertise = new Person.Expertise(jsonItems.getJSONObject(i));
                if (expertise.id >= 0)
                  results.add(expertise);
              }
            }
          } catch (JSONException e) {
            Log.e(TAG, "Error parsing followable list", e);
          }

          // Add whatever was parsed
          addData(results);

          // Clear progress
          handler.sendEmptyMessage(HIDE_PROGRESS);
        } else {
          // No data object
          endFailedPageLoad();
          handler.sendEmptyMessage(HIDE_PROGRESS);
        }
      }
    }

    // Hides the progress, rolls back the page and shows an error chosen from the response.
    @Override
    public void onFailure(AsyncHttpResponse response) {
      Log.d(TAG, "responseHandler.onFailure: " + response);
      super.onFailure(response);

      final Activity activity = getActivity();
      if (activity == null || activity.isFinishing())
        return;

      // Stop activity indicator
      handler.sendEmptyMessage(HIDE_PROGRESS);
      endFailedPageLoad();

      // Display error
      handleError(response);
    }
  };

  /** Clear the load flag after a failed page so the same page can be requested again */
  private void endFailedPageLoad() {
    // The guard makes a second call harmless. For example, a failed page 2 puts currentPage back
    // to 1 once, so the next load asks for page 2 again.
    if (loadingData) {
      loadingData = false;
      currentPage--;
    }
  }

  /**
   * Checks in order: no network connection, then status 403, which clears the account and shows
   * sign-in, then an interrupted request, where only a timeout offers a retry and other
   * interruptions show nothing. Otherwise the server's message is shown, or a generic one. A null
   * response gives code 0 and the generic message.
   */
  void handleError(AsyncHttpResponse response) {
    RenbezoApplication app = Macros.FS_APPLICATION();

    if (app != null && !app.haveInternet()) {
      // No internet connection
      showErrorDialog(R.string.network_error, R.string.no_network, null);
    } else {
      int code = (response != null) ? response.statusCode : 0;

      if (code == 403) {
        // User session is invalid (expired?)
        Macros.FS_APPLICATION().clearAccount("profile-lists");
        HomeActivity.showAuthentication(getActivity());
      } else if (response != null && response.wasInterrupted()) {
        if (response.exception instanceof SocketTimeoutException) {
          // Connection timed out, offer to try again
          showTryAgainDialog();
        }
      } else {
        String errorMessage = (response != null) ? response.getErrorMessage() : null;
        if (!TextUtils.isEmpty(errorMessage)) {
          showErrorDialog(R.string.network_error, 0, errorMessage);
        } else {
          // Unknown error.
          showErrorDialog(R.string.network_error, R.string.please_try_again, null);
        }
      }
    }
  }

  /** Show "something happened but try again" dialog */
  void showTryAgainDialog() {
    // The positive button carries a RETRY_LOAD message for this fragment's handler, which leads to
    // loadNextPage. Any dialog already shown under the tag "dialog" is removed first.
    final Activity activity = getActivity();
    if (activity == null || activity.isFinishing() || handler == null)
      return;

    CustomDialogFragment d =
      CustomDialogFragment.newInstance(R.string.network_error, R.string.error_timeout);

    d.setButton(DialogInterface.BUTTON_POSITIVE, R.string.try_again, null,
      handler.obtainMessage(RETRY_LOAD));
    d.setButton(DialogInterface.BUTTON_NEGATIVE, android.R.string.cancel, null, null);

    // Show custom dialog
    FragmentManager fm = getFragmentManager();
    // Prevent overlapped dialogs
    FragmentTransaction ft = fm.beginTransaction();
    Fragment prev = fm.findFragmentByTag("dialog");
    if (prev != null) {
      ft.remove(prev);
    }

    d.show(ft, "dialog");
  }

  /** Show error dialog */
  void showErrorDialog(int titleId, int messageId, String messageText) {
    final Activity activity = getActivity();
    // Shown only while the fragment is resumed. When messageText is present it is stored as
    // message-text next to messageId, and the negative button entry is removed so the dialog has
    // only an OK button.
    if (activity == null || activity.isFinishing() || !isResumed() || handler == null)
      return;

    CustomDialogFragment d = CustomDialogFragment.newInstance(titleId, messageId);
    Bundle args = d.getArguments();
    if (!TextUtils.isEmpty(messageText))
      args.putString("message-text", messageText);
    args.putInt("button-positive", android.R.string.ok);
    args.remove("button-negative");

    d.show(getFragmentManager(), "dialog");
  }
}
