/*
 * Records app usage actions and uploads them in batches. The static log overloads find the
 * application's Metrics and pass to _log, which sends two kinds of event to Mixpanel and puts a
 * pooled Task on a queue for every call with a non-null screen. A worker thread running run takes
 * each Task, writes it to MetricsDb and returns it to the pool. A handler thread gets SEND_BATCH
 * every BATCH_INTERVAL: sendBatch builds a JSON body from the unsent rows and posts it, and the
 * response handler schedules the next batch and deletes the sent row ids when the reply is not an
 * error. start must be called before anything is stored or sent. stop cancels the schedule, quits
 * the handler thread and interrupts the worker, which then closes the database under the same lock
 * that collect and cleanupRows use.
 */
package com.renbezo.metrics;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.renbezo.RenbezoApplication;
import com.renbezo.R;
import com.renbezo.model.Review;
import com.renbezo.model.Sighting;
import com.renbezo.model.User;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.net.http.AsyncHttpResponse;
import com.renbezo.net.http.AsyncHttpResponseHandler;
import com.renbezo.util.Macros;
import com.renbezo.util.ObjectPool;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Sends selected events to Mixpanel; a worker thread moves every queued Task into MetricsDb, and a
 * handler sends unsent rows in batches with ids deleted after a successful reply.
 */
public class Metrics implements Runnable {

	static final String TAG = "Metrics";

	/**
	 * Delay in milliseconds before each send attempt. A new attempt is scheduled after each reply,
	 * after a failed collect, or when no request could be made.
	 */
	static final int BATCH_INTERVAL = 30000;
	/**
	 * Handler message code; stop also uses it to cancel pending sends.
	 */
	static final int SEND_BATCH = 256;
	
	MetricsDb db = null;
	Thread thread;
	SenderHandler senderHandler;
	HandlerThread senderHandlerThread;
	/**
	 * Volatile because the worker, the sender thread and HTTP callbacks all read it.
	 */
	volatile boolean stopped;
	/**
	 * Unbounded, so offer in _log never blocks the caller.
	 */
	final BlockingQueue<Task> queue = new LinkedBlockingQueue<Task>();
	final TaskPool taskPool = new TaskPool();
	/**
	 * Device part of the session JSON, built once on the first getSession call.
	 */
	String sessionProps = null;
	final MixpanelAPI mixPanel;

	// /////////////////////////////////////////////////////////////////////
	// predefined public strings
	//
	public static final String ANYWHERE = "anywhere";
	
	// /////////////////////////////////////////////////////////////////////
	// predefined public enums
	//
	public enum Screen {
		/**
		 * Constants are logged by name(), so renaming one changes the strings that are stored and
		 * sent.
		 */
		place_detail, sighting_detail
	}

	public enum Explore {
		viewed,
		explored,
		discovered,
		interacted_with_food,
		got_specials,
		tapped_special,
		redeemed_special,
		searched,
		set_location,
		updated_location,
		scanned_map_area,
		changed_filter,
		paged,
		tapped_sighting,
		tapped_place,
		wanted,
		unwanted,
		tried,
		untried,
		loved,
		unloved,
		hid_sighting,
		hid_item,
		hid_place,
		unhid,
		set_location_updated_location,
		;
	}
	
	public enum Session {
		session,
		start
	}
	
	public enum Feed {
		interacted_with_person,
		shared,
		flagged,
		comment,
		great_shot,
		great_find;
	}
	
	public enum Place {
		saw_integration,
		tapped_integration,
		tapped_recommendation,
		saw_recommendation,
		followed,
		phone,
		map,
		website,
		map_via_directions,
		followed_place;
	}
	
	public enum Person {
		followed,
		tapped_twitter,
		tapped_website,
		followed_person;
	}

	public enum Spot {
		spot,
		step_1_photo,
		step_2_place,
		add_new_place,
		step_3_dish,
		step_4_details,
		spotted;
	}
	
	public enum Auth {
		join,
		sign_in,
		authenticated,
		join_with_facebook,
		join_without_facebook,
		sign_in_with_facebook,
		sign_in_without_facebook, 
	}
	
	public enum FindPeople {
		find_people,
		find_people_options,
		suggested_users,
		facebook_friends,
		twitter_friends,
	}
	// /////////////////////////////////////////////////////////////////////

	public static void log(final String screen, final String subScreen, final String action, final String subAction) {
		// The cast passes a null extras array instead of an array holding one null.
		log(screen, subScreen, action, subAction, (Object[])null);
	}

	/**
	 * Does nothing when the application has no Metrics instance.
	 */
	public static void log(final String screen, final String subScreen, final String action, final String subAction, final Object ... extras) {
		final Metrics m = Macros.FS_APPLICATION().getMetrics();
		if (m != null)
			m._log(screen, subScreen, action, subAction, extras);
	}
	
	void _log(final String screen, final String subScreen, final String action, final String subAction, final Object ... extras) {
		if (screen != null) {
			// Only two events reach Mixpanel: session events logged on the "anywhere" screen,
			// named "action:subAction", and the spotted step of the spot screen. Extras are
			// not sent to Mixpanel.
			if (ANYWHERE.equals(screen) && Session.session.name().equals(action)) {
				if (this.mixPanel != null)
					mixPanel.track(action + ":" + subAction, null);
			} else if (Spot.spot.name().equals(screen) && Spot.spotted.name().equals(action)) {
				if (this.mixPanel != null)
					mixPanel.track(action, null);
			}

			// Every action is queued for the worker, which stores it until a batch sends it.
			final Task task = this.taskPool.obtain();
			task.screen = screen;
			task.subScreen = subScreen;
			task.action = action;
			task.subAction = subAction;
			// Stamped at log time, so the stored time does not depend on how long the task waits
			// in the queue.
			task.time = new Date();
			task.extras = extras;
			this.queue.offer(task);
		}
	}
	
	public static void log(final String screen, final String subScreen, final Explore action, final Explore subaction, final Sighting s, final int page) {
		final Metrics m = Macros.FS_APPLICATION().getMetrics();
		if (m != null)
			m._log(screen, subScreen, action, subaction, s, page);
	}

	/**
	 * Without a sighting, only the page number is sent as an extra.
	 */
	void _log(final String screen, final String subScreen, final Explore action, final Explore subaction, final Sighting s, final int page) {
		if (s != null) {
		// Extras alternate key and value; review_id and how_many_great_shots are 0 without a
		// current review, and guide_badge is true when guides is non-empty.
		final Object extras[] = new Object[] {
			"sighting_id", s.id,			
			"review_id", (s.currentReview != null ? s.currentReview.reviewID : 0),
			"distance", s.distance,				
			"how_many_loveds", s.ribbonsCount, 
			"how_many_great_shots", (s.currentReview != null? s.currentReview.greatShotsCount : 0), 
			"guide_badge", (s.guides != null && s.guides.size() > 0), 
			"page_number", page, 
		};

		log(screen, subScreen,
				(action != null ? action.name() : null),
				(subaction != null ? subaction.name() : null),
				extras);
		} else {
			log(screen, subScreen,
					(action != null ? action.name() : null),
					(subaction != null ? subaction.name() : null),
					"page_number", page);
		}
	}
	
	public static void log(final String screen, final String subScreen, final Enum<?> action, final Enum<?> subaction, final Review r, final int page) {
		final Metrics m = Macros.FS_APPLICATION().getMetrics();
		if (m != null)
			m._log(screen, subScreen, action, subaction, r, page);
	}
	
	/**
	 * r must be non-null; its fields are read without a check.
	 */
	void _log(final String screen, final String subScreen, final Enum<?> action, final Enum<?> subaction, final Review r, final int page) {
		final Object extras[] = new Object[] {
				"review_id", r.reviewID,				
				"distance", r.distance, 
				"how_many_loveds", r.ribbonsCount, 
				"how_many_great_shots", r.greatShotsCount, 
				"page_number", page,
			};
		log(screen, subScreen,
				(action != null ? action.name() : null),
				(subaction != null ? subaction.name() : null),
				extras);
		
	}

	public static void log(final Enum<?> screen, final Enum<?> subScreen, final Enum<?> action, final Enum<?> subAction) {
		final Metrics m = Macros.FS_APPLICATION().getMetrics();
		if (m != null)
			m._log(screen, subScreen, action, subAction);
	}
	
	/**
	 * Converts every enum to its name (or null) and logs no extras.
	 */
	void _log(final Enum<?> screen, final Enum<?> subScreen, final Enum<?> action, final Enum<?> subAction) {
		log((screen != null)?screen.name() : null,
			(subScreen != null)? subScreen.name() : null,
			(action!=null)?action.name():null,
			(subAction!=null)?subAction.name():null,
			(Object[])null);
	}
	
	static String i2s(final int value) {
		return (Integer.toString(value));
	}
	
	static String b2s(final boolean value) {
		return (Boolean.toString(value));
	}

	static String d2s(final double value) {
		return (Double.toString(value));
	}
	
	public Metrics(final Context ctx) {
		// The project token comes from string resources.
		this.mixPanel = MixpanelAPI.getInstance(ctx, ctx.getString(R.string.mixpanel_token));
	}
	
	/**
	 * Starts the worker that stores logged actions and the sender that sends them in batches.
	 */
	public synchronized void start() {
		// Calls made while already running are ignored. The first batch is sent BATCH_INTERVAL
		// after start.
		if (this.thread == null) {
			this.stopped = false;
			this.thread = new Thread(this, TAG);
			this.thread.start();

			this.senderHandlerThread = new HandlerThread(TAG + "Sender");
			this.senderHandlerThread.start();
			// sendBatch, and the database reads in collect, run on this looper and not on the
			// caller's thread.
			this.senderHandler = new SenderHandler(this.senderHandlerThread.getLooper());
			this.senderHandler.setMetrics(this);
			this.scheduleSendBatch();
		}
	}

	public synchronized void stop() {
		// Mixpanel is flushed even if start was never called.
		if (this.mixPanel != null)
			this.mixPanel.flush();
		
		if (this.thread != null) {
			if (this.senderHandler != null) {
				this.senderHandler.removeMessages(SEND_BATCH);
				// Clearing the handler's reference means any SEND_BATCH that escaped
				// removeMessages finds no Metrics and does nothing.
				this.senderHandler.setMetrics(null);
				this.senderHandler = null;
			}

			if (this.senderHandlerThread != null) {
				this.senderHandlerThread.quit();
				this.senderHandlerThread = null;
			}

			// stopped is set before the interrupt, so the worker's loop exits once the blocked
			// take throws.
			this.stopped = true;
			this.thread.interrupt();
			this.thread = null;
		}
	}

	/**
	 * The next batch is scheduled whatever the outcome. Rows are deleted only on success, so rows
	 * from a failed send stay unsubmitted and are collected again; the ids to delete come from the
	 * request's user data.
	 */
	final AsyncHttpResponseHandler metricsResponseHandler = new AsyncHttpResponseHandler() {
		@Override
		protected void handleResponse(final AsyncHttpRequest req, final AsyncHttpResponse resp) throws Exception {
			// Replies that arrive after stop are ignored.
			if (!stopped && Metrics.this.thread != null) {
				scheduleSendBatch();
				if (isError(resp))
					Log.d(TAG, "handleResponse: Error(" + resp.statusCode + "): " + resp.getErrorMessage());
				else {
					final Object userData = req.getUserData();
					if (userData != null && userData instanceof String)
						Metrics.this.cleanupRows((String)userData);
				}
			}
		}
	};
	
	public @Override void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		// The database is opened on the worker thread, on first run.
		if (this.db == null)
			this.db = new MetricsDb(Macros.FS_APPLICATION());
		
		while (!stopped) {
			try {
				final Task task = this.queue.take();
				this.db.insertMetric(task.screen, task.subScreen, 
						task.action, task.subAction, task.time, task.extras);

				if (this.taskPool != null)
					this.taskPool.recycle(task);

				Thread.yield();
			} catch (final InterruptedException ex) {
			}
		}
		
		// Shares the instance lock with collect and cleanupRows, so the database cannot close in
		// the middle of a read or delete.
		synchronized (this) {
			if (this.db != null) {
				this.db.close();
				this.db = null;
			}
		}
	}

	/**
	 * If no request is returned, no reply will schedule the next batch, so it is scheduled here.
	 */
	void sendBatch() {
		if (!stopped) {
			final StringBuilder rowIds = new StringBuilder(), json = new StringBuilder();
			if (this.collect(json, rowIds)) {
				final AsyncHttpRequest req = Renbezo.metrics(json.toString(), this.metricsResponseHandler);
				if (req != null)
					req.setUserData(rowIds.toString());
				else
					scheduleSendBatch();
			} else
				this.scheduleSendBatch();
		}
	}
	
	void scheduleSendBatch() {
		if (this.senderHandler != null && !stopped)
			this.senderHandler.sendEmptyMessageDelayed(SEND_BATCH, Metrics.BATCH_INTERVAL);
	}

	/**
	 * Returns false, building nothing, when there is no database or cursor, or the cursor is
	 * closed or empty. Otherwise it builds {session,"actions":[{row},{row}]} and fills ids with
	 * the row ids; rows 7 and 9 give "7,9".
	 */
	synchronized boolean collect(final StringBuilder builder, final StringBuilder ids) {
		if (this.db != null) {
			final Cursor c = this.db.getUnsubmitted();
			if (c != null) {
				try {
					if (c.isClosed())
						return (false);
					if (!c.moveToFirst()) {
						c.close();
						return (false);
					}
				} catch (final Exception ex) {
					//// Some Illegal state exception are slipping through
					c.close();
					return (false);
				}

				builder.append('{').append(this.getSession()).append(',');
				builder.append("\"actions\":[");
				boolean hasNext;
				do {
					try {
						// Each stored row holds object members without braces, so braces are added
						// here.
						final String data = c.getString(MetricsDb.MetricsTable.IDX_CONTENT);
						builder.append('{').append(data).append("},");
						ids.append(c.getInt(MetricsDb.MetricsTable.IDX_ID)).append(',');
						hasNext = c.moveToNext();
					} catch (IllegalStateException ex) {
						Log.e(TAG, "Error fetch next row in cursor", ex);
						break;
					} catch (final OutOfMemoryError error) {
						break;
					}
				} while (hasNext);

				c.close();

				// check for and add any pending metric
				final String pending = Macros.FS_DEFAULT_GET_STRING("pending_push_metrics");
				if (!TextUtils.isEmpty(pending)) {
					Macros.FS_DEFAULT_REMOVE("pending_push_metrics");
					builder.append(pending);
				}

				// Removes the comma after the last action before the array is closed.
				trim(builder, ',');
				builder.append("]}");
				trim(ids, ',');

				return (true);
			}
		}
		return (false);
	}

	/**
	 * keys is the comma-separated id list from collect; returns true when deleteRows reports zero
	 * or more rows.
	 */
	synchronized boolean cleanupRows(final String keys) {
		boolean result = false;
		if (!stopped && db != null) {
			final int rows = db.deleteRows(keys);
			result = (rows >= 0);
		}
		return result;
	}


	/**
	 * Removes a single trailing c only: "7,9," becomes "7,9", and an empty builder stays
	 * unchanged.
	 */
	static void trim(final StringBuilder builder, final char c) {
		final int end = builder.length();
		if (end > 0) {
			final char charAt = builder.charAt(end - 1);
			if (charAt == c) {
				builder.setLength(end - 1);
			}
		}
	}

	String getSession() {
		if (sessionProps== null) {
			//"device":"android","fs_uuid":"937267D5-9D63-4DF9-81F9-3F1BF1B77192","app_ver":"1.0.0","os_ver":"2.1","device_spec":"samsung Nexus S"
			final RenbezoApplication app = Macros.FS_APPLICATION();
			sessionProps = String.format(
					"\"device\":\"android\","+
					"\"fs_uuid\":\"%s\","+
					"\"app_ver\":\"%s\","+
					"\"os_ver\":\"%s\","+
					"\"device_spec\":\"%s\"", 
					app.deviceId, app.getAppVersion(), Build.VERSION.RELEASE, app.deviceModel);
		}
		final String suffix = sessionProps;
		// The signed-in flag is read on every call, while the device part is cached.
		return String.format("\"session\":{\"signedin\":%b,%s}", User.isLoggedIn(), suffix); 
	}
	
	/**
	 * One logged action on its way from _log to the worker thread; instances are pooled.
	 */
	static class Task {
		String screen;
		String subScreen;
		String action;
		String subAction;
		Date time;
		Object[] extras;
		
		 public @Override String toString() {
	            // extras is printed with the array's default toString, not its contents.
	            return (String.format("{screen:\"%s\", subscreen:\"%s\", action: \"%s\", subaction: \"%s\", time: \"%s\", extras: \"%s\"}",
	                    this.screen, this.subScreen, this.action, this.subAction, this.time, this.extras));
	 	}
	}
	
	static class TaskPool extends ObjectPool<Task> {
		
		public TaskPool() {
			super.expirationTime = 3l * 60l * 1000l;
		}
		
		@Override protected Task create() {
			return new Task();
		}

		/**
		 * Clears every reference so that a pooled task does not keep old extras alive.
		 */
		@Override public void releaseForRecycle(Task t) {
			t.screen = null;
			t.subScreen = null;
			t.action = null;
			t.subAction = null;
			t.time = null;
			t.extras = null;
		}
	}
	
	static class SenderHandler extends Handler {
		Metrics metrics;

		private SenderHandler(final Looper looper) {
			super(looper);
		}

		void setMetrics(final Metrics metrics) {
			this.metrics = metrics;
		}
		
		public @Override void handleMessage(final Message msg) {
			switch (msg.what) {
				case SEND_BATCH:
					// Drops other queued SEND_BATCH messages, so one run sends at most one batch.
					this.removeMessages(SEND_BATCH);
					if (this.metrics != null)
						this.metrics.sendBatch();
					break;
			}
		}
	}

}
