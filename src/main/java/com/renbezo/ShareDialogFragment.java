/*
 * Offers a list of ways to share the web page URL of a Person, Place or Review and launches the
 * one chosen. onAttach builds the list from ShareActivities. It adds entries for Google+, Facebook
 * and Twitter when their apps are missing, plus a copy-URL entry, and tags known entries with an
 * action id. onResume resolves the shared object and works out its page URL, data type and dialog
 * title. onItemClick dispatches on the entry id to a sharing method that reads that URL, logs a
 * metrics event and dismisses, so sharing depends on onAttach and then onResume having run first.
 */
package com.renbezo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ShareCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.renbezo.detail.DetailActivity;
import com.renbezo.detail.ListDialogFragment;
import com.renbezo.feed.FeedActivity;
import com.renbezo.metrics.Metrics;
import com.renbezo.model.Item;
import com.renbezo.model.Person;
import com.renbezo.model.Place;
import com.renbezo.model.Review;
import com.renbezo.model.User;
import com.renbezo.net.Renbezo;
import com.renbezo.net.Google;
import com.renbezo.place.PlaceActivity;
import com.renbezo.util.ClipboardUtilities;
import com.renbezo.util.ShareActivities;
import com.renbezo.util.ShareActivities.ActivityEntry;
import com.renbezo.util.ShareActivities.Kind;

public class ShareDialogFragment extends ListDialogFragment implements AdapterView.OnItemClickListener {
	static final String TAG = "ShareDlg";

	/**
	 * The Google+ entry is offered only on API level 8 (Froyo) or later.
	 */
	protected static final boolean supportsGooglePlus = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO);

	protected static final String GOOGLEPLUS_PACKAGE = "com.google.android.apps.plus";
	protected static final String FACEBOOK_PACKAGE = "com.facebook.katana";
	protected static final String TWITTER_PACKAGE = "com.twitter.android";

	/**
	 * Values of dataType, set in onResume from the runtime class of data; they choose the email
	 * and tweet builders.
	 */
	protected static final int PERSON = 1;
	protected static final int PLACE = 2;
	protected static final int REVIEW = 3;

	// Argument keys
	protected static final String ARG_DATA_TYPE = "data-type";
	protected static final String ARG_DATA_OBJECT = "data";

	/**
	 * Every event logged by METRICS uses this action, with the share target as its subaction.
	 */
	final String metricsAction = Metrics.Feed.shared.name();

	/**
	 * The object being shared; if neither the Parcelable constructor nor the arguments supply it,
	 * it stays null.
	 */
	protected Object data;
	protected int dataType;
	/**
	 * Page URL set in onResume; while it is null every share method does nothing, and copy only
	 * logs its metric.
	 */
	protected String url;

	protected boolean includeTwitter = false;
	protected boolean includeFacebook = false;

	/** The ActivityEntry struct ID */
	protected static final int GOOGLE_PLUS = 1;
	protected static final int FACEBOOK = 2;
	protected static final int TWITTER = 3;
	protected static final int EMAIL = 4;
	/**
	 * Entries whose id matches none of these constants fall to the default branch in onItemClick
	 * and are shared with shareUsing.
	 */
	protected static final int COPY = 5;

	protected ShareActivities shareActivities;


	/**
	 * The framework recreates fragments through this no-argument constructor; the shared object
	 * then comes back from the arguments in onResume.
	 */
	public ShareDialogFragment() {
		setOnItemClickListener(this);
	}

	/**
	 * Only this constructor fills data. onResume reads data from this field, and from the
	 * arguments bundle when the field is null.
	 */
	public ShareDialogFragment(Parcelable personPlaceOrReview) {
		// Object data must be one of: Person, Place, Review
		data = personPlaceOrReview;  // Used by onResume to compute the URL
		Bundle args = new Bundle();
		args.putParcelable(ARG_DATA_OBJECT, personPlaceOrReview);
		args.putInt(ARG_DATA_TYPE, dataType);
		setArguments(args);

		setOnItemClickListener(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		includeTwitter = true;
		includeFacebook = true;

		// The has* checks below search this list by package, so it must be built before them.
		shareActivities = new ShareActivities(getActivity());

		{
			Resources res = getActivity().getResources();

			// A fallback entry is added for a service only when its app is absent from the list,
			// so each service appears once: as the installed app's own entry or as this one.
			// Google+ goes to index 0, the top of the list.
			if (supportsGooglePlus && !hasGooglePlus()) {
				String label = getString(R.string.share_on_google_plus);
				Drawable icon = res.getDrawable(R.drawable.icon_share_googleplus);
				shareActivities.add(0, label, icon, GOOGLE_PLUS);
			}

			if (includeFacebook && !hasFacebook()) {
				String label = getString(R.string.share_on_facebook);
				Drawable icon = res.getDrawable(R.drawable.icon_share_facebook);
				shareActivities.add(label, icon, FACEBOOK);
			}

			if (includeTwitter && !hasTwitter()) {
				String label = getString(R.string.share_on_twitter);
				Drawable icon = res.getDrawable(R.drawable.icon_share_twitter);
				shareActivities.add(label, icon, TWITTER);
			}

			{
				// The copy entry is added whatever apps are installed.
				String label = getString(R.string.share_copy_url);
				Drawable icon = res.getDrawable(R.drawable.icon_copy);
				shareActivities.add(label, icon, COPY);
			}
		}

		// Set the ActivityEntry.id value for known services
		for (ActivityEntry e : shareActivities) {
			// Installed Twitter and Google+ apps get the same ids as the fallbacks, so clicks on
			// them go through shareOnTwitter or shareOnGooglePlus. Email apps get EMAIL and keep
			// their package for sendEmail. Other packages, Facebook's included, keep whatever id
			// they already had.
			if (TWITTER_PACKAGE.equals(e.pkg)) {
				e.id = TWITTER;
			} else if (GOOGLEPLUS_PACKAGE.equals(e.pkg)) {
				e.id = GOOGLE_PLUS;
			} else if (e.kind == Kind.EMAIL) {
				e.id = EMAIL;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		int titleResId;

		if (data == null && getArguments() != null) {
			data = getArguments().getParcelable(ARG_DATA_OBJECT);
		}
		Object o = data;
		// Each known type sets url, dataType and title; any other or null data sets url to null,
		// which turns off every share action, and leaves dataType unchanged.
		if (o instanceof Person) {
			url = Renbezo.getPeoplePageUrl((Person) o);
			dataType = PERSON;
			titleResId = R.string.share_dialog_title_person;
		} else if (o instanceof Place) {
			url = Renbezo.getPlacePageUrl((((Place) o)).uid);
			dataType = PLACE;
			titleResId = R.string.share_dialog_title_place;
			
		} else if (o instanceof Review) {
			url = Renbezo.getReviewPageUrl(((Review) o).reviewID);
			dataType = REVIEW;
			titleResId = R.string.share_dialog_title_dish;
		} else {
			url = null;
			titleResId = R.string.share_dialog_title_dish;
		}

		Bundle args = getArguments();

		if (args != null) {
			// The title id is kept in the arguments under "title" and read back to set the title
			// view once a dialog exists.
			args.putInt("title", titleResId);
		}

		// Reset the title.
		int titleId = args.getInt("title");
		if (titleId > 0) {
			Dialog d = getDialog();
			if (d != null) {
				((TextView) d.findViewById(android.R.id.title)).setText(titleId);
			}
		}
	}

	/**
	 * Returns <code>true</code> if the Facebook app is installed on the device
	 */
	public boolean hasFacebook() {
		// These look only at the list built in onAttach, which reports -1 when no entry has the
		// package; calling them before onAttach finds no list.
		return (shareActivities.findActivityWithPackage(FACEBOOK_PACKAGE) != -1);
	}

	/**
	 * Returns <code>true</code> if the Twitter app is installed on the device
	 */
	public boolean hasTwitter() {
		return (shareActivities.findActivityWithPackage(TWITTER_PACKAGE) != -1);
	}

	/**
	 * Returns <code>true</code> if the Google+ app is installed on the device
	 */
	public boolean hasGooglePlus() {
		return (shareActivities.findActivityWithPackage(GOOGLEPLUS_PACKAGE) != -1);
	}

	@Override
	protected CharSequence[] getItemTitles() {
		// Null until onAttach has built the list.
		return (shareActivities != null) ? shareActivities.getLabels() : null;
	}

	@Override
	protected Drawable[] getItemIcons() {
		return (shareActivities != null) ? shareActivities.getIcons() : null;
	}

	/**
	 * Unlike the instance versions, these ask the system through isIntentAvailable whether the
	 * package handles a plain-text ACTION_SEND; the share methods use them to choose between the
	 * app and the web page.
	 */
	protected static boolean hasTwitter(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.setPackage(TWITTER_PACKAGE);
		return RenbezoApplication.isIntentAvailable(context, intent);
	}

	protected static boolean hasFacebook(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.setPackage(FACEBOOK_PACKAGE);
		return RenbezoApplication.isIntentAvailable(context, intent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long _id) {
		// Clicks from any other adapter view are ignored.
		if (parent == getListView()) {
			ActivityEntry entry = shareActivities.get(pos);
			// A null entry becomes -1 and falls to the default branch, which then does nothing.
			int id = (entry != null) ? entry.id : -1;

			switch (id) {
				case GOOGLE_PLUS:
					shareOnGooglePlus();
					break;
				case TWITTER:
					shareOnTwitter();
					break;
				case FACEBOOK:
					shareOnFacebook();
					break;
				case EMAIL:
					if (entry != null) {
						sendEmail(entry.pkg);
					}
					break;
				case COPY:
					if (url != null) {
						ClipboardUtilities.copyToClipboard(url);
					}
					METRICS("copy");
					break;
				default:
					if (entry != null) {
						shareUsing(entry.pkg);
					}
			}
			// Dismisses after every choice, including ones where nothing was launched because url
			// was null.
			dismiss();
		}
	}

	/** Shares the page URL on Google+. */
	protected void shareOnGooglePlus() {
		if (url != null) {
			Activity activity = getActivity();
			
			Google.shareUrlOnGooglePlus(activity, url);
			METRICS("googleplus");
		}
	}

	/**
	 * These subject and body builders are chosen by sendEmail from dataType and, for a review,
	 * from which of item and place are set.
	 */
	String emailSubject(Item item, Place place) {
		return getString(R.string.email_template_subject, item.name, place.name);
	}

	String emailSubject(Person person) {
		return getString(R.string.email_template_subject_person_place, person.name);
	}

	String emailSubject(Place place) {
		return getString(R.string.email_template_subject_person_place, place.name);
	}

	String emailBody(Item item, Place place) {
		StringBuilder body = new StringBuilder();
		body.append(getString(R.string.email_template, item.name, place.name, url));

		// The address line is added only when it is non-empty, and the phone number follows it
		// when present.
		String address = place.oneLineAddress(true);
		if (!TextUtils.isEmpty(address)) {
			body.append(address);
			if (place.phone != null) {
				body.append(' ').append(place.phone);
			}
		}

		// The directions paragraph is added only when the place gives a non-empty maps URL.
		String directionsUrl = place.googleMapsUrl();
		if (!TextUtils.isEmpty(directionsUrl)) {
			body.append("\n\n").append(
				getString(R.string.email_template_directions, directionsUrl));
		}

		body.append(getString(R.string.email_template_footer));
		return body.toString();
	}

	String emailBody(Person person) {
		StringBuilder body = new StringBuilder();
		body.append(getString(R.string.email_template_person, person.name, url));

		// The bio is appended as it is, right after the template, and left out when empty.
		String oneLinerBio = person.bio;
		if (!TextUtils.isEmpty(oneLinerBio)) {
			body.append(oneLinerBio);
		}

		body.append(getString(R.string.email_template_footer));
		return body.toString();
	}

	String emailBody(Place place) {
		StringBuilder body = new StringBuilder();
		body.append(getString(R.string.email_template_place, place.name, url));

		String address = place.oneLineAddress(true);
		if (!TextUtils.isEmpty(address)) {
			body.append(address);
			if (place.phone != null) {
				body.append(' ').append(place.phone);
			}
		}

		String directionsUrl = place.googleMapsUrl();
		if (!TextUtils.isEmpty(directionsUrl)) {
			body.append("\n\n").append(
				getString(R.string.email_template_directions, directionsUrl));
		}

		body.append(getString(R.string.email_template_footer));
		return body.toString();
	}

	protected void sendEmail(String pkg) {
		if (url != null) {
			String subject;
			String body;

			// For a review, item and place together use the dish templates, place alone uses the
			// place templates, and no place leaves both null so no email is sent.
			switch (dataType) {
				case PERSON: {
						Person p = (Person) data;
						subject = emailSubject(p);
						body = emailBody(p);
						break;
					}
				case PLACE: {
						Place p = (Place) data;
						subject = emailSubject(p);
						body = emailBody(p);
						break;
					}
				case REVIEW: {
						Review r = (Review) data;
						if (r.item != null && r.place != null) {
							subject = emailSubject(r.item, r.place);
							body = emailBody(r.item, r.place);
						} else if (r.place != null) {
							subject = emailSubject(r.place);
							body = emailBody(r.place);
						} else {
							subject = null;
							body = null;
						}
						break;
					}
				default:
					subject = null;
					body = null;
			}

			// The intent is launched when either part exists; a missing part is simply not put
			// into it.
			if (subject != null || body != null) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("message/rfc822");
				intent.addFlags(0x00080000);  //Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET

				if (subject != null) {
					intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				}

				if (body != null) {
					intent.putExtra(Intent.EXTRA_TEXT, body);
				}

				// Try to force the app
				if (pkg != null) {
					// The package from the chosen email entry targets that app directly; a null
					// package shows a chooser instead.
					intent.setPackage(pkg);
				} else {
					// Fall back to chooser
					intent = Intent.createChooser(intent, getString(R.string.email_chooser_title));
				}

				try {
					startActivity(intent);
				}
				catch (Exception e) {
					Log.e(TAG, "Error launching activity for: " + intent, e);
				}

				// Logged even when startActivity threw, because the catch only writes to the log.
				METRICS("email");
			}
		}
	}

	/** Launch Twitter with the URI (by default this uses the Twitter
	 * app if one is installed on the device). */
	protected void shareOnTwitter() {
		if (url != null) {
			String body;

			switch (dataType) {
				case PERSON:
					body = twitterBody((Person) data);
					break;
				case PLACE:
					body = twitterBody((Place) data);
					break;
				case REVIEW:
					body = twitterBody((Review) data);
					break;
				default:
					body = null;
			}

			if (body != null) {
				// Asks the system rather than the share list, so this also covers the case where
				// the list shows the fallback entry.
				boolean hasTwitterApp = hasTwitter(getActivity());
				Activity activity = getActivity();
				Intent shareIntent;

				/* Use the Twitter app if installed, otherwise the twitter.com
				 * share page with the URL and description text. */
				if (hasTwitterApp) {
					shareIntent = ShareCompat.IntentBuilder.from(activity)
						.setText(body + " " + shortUrl(url))
						.setType("text/plain")
						.getIntent()
						.setPackage(TWITTER_PACKAGE)
						.addFlags(0x00080000);  //Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
				} else {
					// The web fallback sends the full URL and the body as separate query
					// parameters, which Uri.Builder encodes.
					Uri uri = Uri.parse("http://twitter.com/share").buildUpon()
						.appendQueryParameter("url", url)
						.appendQueryParameter("text", body)
						.build();
					shareIntent = new Intent(Intent.ACTION_VIEW, uri);
				}

				try {
					activity.startActivity(shareIntent);
				}
				catch (Exception e) {
					Log.e(TAG, "Error launching Twitter", e);
				}

				METRICS("twitter");
			}
		}
	}
	static String shortUrl(String u) {
		// Strip out the "http://" and "www." portions.
		if (u.startsWith("http://www.")) {
			u = u.substring("http://www.".length());
		} else if (u.startsWith("http://")) {
			u = u.substring("http://".length());
		}
		return u;
	}

	String twitterBody(Place place) {
		return getString(R.string.twitter_template_place_dish, place.name);
	}

	String twitterBody(Person person) {
		User currentUser = User.currentUser();
		// The self-referring template is used when the signed-in user shares their own profile.
		boolean isLoggedInUser = (currentUser != null && currentUser.uid == person.uid);
		return isLoggedInUser ? getString(R.string.twitter_template_person_me)
			: getString(R.string.twitter_template_person, person.name);
	}

	String twitterBody(Review review) {
		String itemName = (review.item != null ? review.item.name : null);
		String placeName = (review.place != null ? review.place.name : null);

		// Falls back from item and place, to item alone, to place alone, to a blank template; the
		// single-name cases share one template.
		return (itemName != null && placeName != null)
			? getString(R.string.twitter_template_review, itemName, placeName)
			: itemName != null
				? getString(R.string.twitter_template_place_dish, itemName)
				: placeName != null
					? getString(R.string.twitter_template_place_dish, placeName)
					: getString(R.string.twitter_template_blank);
	}

	protected void shareOnFacebook() {
		if (url != null) {
			boolean hasFacebookApp = hasFacebook(getActivity());
			Activity activity = getActivity();
			Intent shareIntent;

			/* Use the Facebook app if installed, otherwise the web sharer page. */
			if (hasFacebookApp) {
				// The Facebook app gets only the URL as text, with no description.
				shareIntent = ShareCompat.IntentBuilder.from(activity)
					.setText(url)
					.setType("text/plain")
					.getIntent()
					.setPackage(FACEBOOK_PACKAGE)
					.addFlags(0x00080000);  //Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
			} else {
				// Without the app, the web sharer page gets the URL as its u parameter.
				Uri.Builder uriBuilder = Uri.parse("http://www.facebook.com/sharer.php").buildUpon()
					.appendQueryParameter("u", url);
				
				Uri uri = uriBuilder.build();
				shareIntent = new Intent(Intent.ACTION_VIEW, uri);
			}

			try {
				activity.startActivity(shareIntent);
			}
			catch (Exception e) {
				Log.e(TAG, "Error launching Facebook", e);
			}

			METRICS("facebook");
		}
	}

	/**
	 * Sends just the URL as plain text to the chosen entry's package; both the package and url
	 * must be non-null.
	 */
	protected void shareUsing(String pkg) {
		if (pkg != null && url != null) {
			Activity activity = getActivity();
			Intent shareIntent = ShareCompat.IntentBuilder.from(activity)
				.setText(url)
				.setType("text/plain")
				.getIntent()
				.setPackage(pkg)
				.addFlags(0x00080000);  //Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET

			try {
				activity.startActivity(shareIntent);
			}
			catch (Exception e) {
				Log.e(TAG, "Error launching app " + pkg, e);
			}

			// The package name itself is logged as the subaction.
			METRICS(pkg);
		}
	}

	/**
	 * Screen and subscreen come from the hosting activity's type and are null for activities that
	 * are not recognized.
	 */
	void METRICS(String subaction) {
		Activity activity = getActivity();
		String screen = metricsGetScreen(activity);
		String subscreen = metricsGetSubscreen(activity);
		Metrics.log(screen, subscreen, metricsAction, subaction, (Object[]) null);
	}

	/**
	 * Maps the three known activity types to their screen names; any other activity, or none,
	 * gives null.
	 */
	static String metricsGetScreen(Activity activity) {
		return (activity instanceof FeedActivity) ? "feed" :
		       (activity instanceof DetailActivity) ? "sighting_detail" :
		       (activity instanceof PlaceActivity) ? "place_detail" : null;
	}

	static String metricsGetSubscreen(Activity activity) {
		// Only the feed reports a subscreen, which it supplies itself.
		return (activity instanceof FeedActivity) ? ((FeedActivity) activity).getMetricsSubscreen() : null;
	}
}
