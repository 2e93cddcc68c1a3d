/*
 * Holds the signed-in account's profile, session cookies, sharing-service flags and notification
 * count, and keeps one process-wide instance in a static field. currentUser reloads that instance
 * from a private file when needed. archiveUser writes the file using the layout from
 * writeToOutputStream, and the ObjectInputStream constructor reads it back. Each setter that
 * changes persisted state rewrites the archive and then reinstalls the object as current, so the
 * file and the static stay in step. A separate, shorter layout carries a User through a Parcel.
 */
package com.renbezo.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.renbezo.RenbezoApplication;
import com.renbezo.net.Renbezo;
import com.renbezo.net.SerializableCookie;
import com.renbezo.net.http.AsyncHttpResponse;
import com.renbezo.net.http.JsonHttpResponseHandler;
import com.renbezo.util.JSONUtils;
import com.renbezo.util.Macros;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class User extends Person {
	
	static final String TAG = "User";
	
	/**
	 * Volatile, so a user set or loaded on one thread is seen by others; null means nothing is
	 * loaded yet or the user logged out.
	 */
	private volatile static User current;
	static final String USER_ARCHIVE = "CurrentUser.data";
	
	public static final int LOGGED_OUT_UID = 91;
	
	public String email;
	public List<Cookie> cookies;
	public boolean facebook;
	public boolean twitter;
	public boolean foursquare;
	public boolean flickr;
	public boolean tumblr;
	public boolean autofollow_facebook = false;
	public boolean autofollow_twitter = false;
	public String fbAccessToken;
	
	public int notificationsCount;
	
	public static boolean isLoggedIn(){
		return currentUser() != null;
	}
	
	public static boolean isNotLoggedIn(){
		return currentUser() == null;
	}
	
	/**
	 * If nothing is cached, this tries the archive file and caches a non-null result, so later
	 * calls skip the file read. It returns null when neither exists. isLoggedIn and isNotLoggedIn
	 * go through here, so they may read the file too.
	 */
	public static User currentUser(){
		if (current != null) {
			return current;
		} else {
			User u = archivedUser();
			if (u != null) {
				current = u;
				return current;
			}
			return null;
		}
	}
	
	public static User loggedOutUser(){
		User u = new User();
		u.uid = LOGGED_OUT_UID;
		u.name = "Logged Out";
		u.email = "loggedout@placeholder.example";
		return u;
	}
	
	public static void setCurrentUser(User user){
		current = user;
	}
	
	/**
	 * Any exception is swallowed and gives null. That covers the FileNotFoundException
	 * openFileInput throws when no archive exists, and a failed read of a truncated or differently
	 * laid-out file.
	 */
	public static User archivedUser() {
		FileInputStream in = null;
		try {
			in = RenbezoApplication.instance.openFileInput(USER_ARCHIVE);
			if (in != null) return new User(new ObjectInputStream(in));
		} catch (Exception e) {
		} finally {
			if (in != null) {
				try { in.close(); }
				catch (IOException ioe) { Log.e(TAG, "Error closing in stream:", ioe); }
			}
		}
		return null;
	}
	
	/**
	 * A null user is ignored. MODE_PRIVATE replaces any earlier archive. An IOException is logged,
	 * not thrown, so callers cannot tell whether the write succeeded.
	 */
	public static void archiveUser(User user){
		if (user == null) {
			return;
		}
		
		FileOutputStream out = null;
		try {
			out = RenbezoApplication.instance.openFileOutput(USER_ARCHIVE, Context.MODE_PRIVATE);
			if (out != null) {
				ObjectOutputStream oos = new ObjectOutputStream(out);
				user.writeToOutputStream(oos);
				// Pushes the ObjectOutputStream's buffered bytes to the file before the finally
				// block closes the underlying stream.
				oos.flush();
			}
        } catch (IOException e) {
        	Log.e(TAG, "Error archiving user: " + e.getLocalizedMessage(), e);
        	e.printStackTrace();
		} finally {
			if (out != null) {
				try { out.close(); }
				catch (IOException ioe) { Log.e(TAG, "Error closing out stream:", ioe); }
			}
		}
	}
	
	public static boolean deleteArchivedUser() {
		return RenbezoApplication.instance.deleteFile(USER_ARCHIVE);
	}
	
	/**
	 * Deleting the archive as well as the static is what stops the next currentUser call from
	 * reloading the old account.
	 */
	public static void clearCurrentUser(){
		current = null;
		Macros.FS_DEFAULT_REMOVE("email");
		Macros.FS_DEFAULT_REMOVE("password");
		deleteArchivedUser();
		Filter.setFilterResults(101);
	}
	
	public static void setNotificationsCount(int value) {
		User user = currentUser();
		if (user != null) {
			user.notificationsCount = value;
			archiveUser(user);
			setCurrentUser(user);
		}
	}
	
	private User(){
		super();
	}
	
	/**
	 * Reads in the order writeToParcel writes, after super reads the Person fields. The cookie
	 * count is read only to keep the later reads aligned.
	 */
	private User(Parcel in){
		super(in);
		this.email = in.readString();
		in.readInt(); // cookies size, not restored from a parcel
		this.facebook = in.readByte() == 1;
		this.twitter = in.readByte() == 1;
		this.foursquare = in.readByte() == 1;
		this.flickr = in.readByte() == 1;
		this.tumblr = in.readByte() == 1;
		this.fbAccessToken = in.readString();
		this.notificationsCount = in.readInt();
	}	
	
	/**
	 * Must read fields in exactly the order writeToOutputStream writes them: uid, email, name,
	 * cookie count and cookies, avatar URL, five service flags, token, then three counts. An empty
	 * string is turned back into null. Changing one method without the other, or reading a file
	 * written in another layout, makes archivedUser return null.
	 */
	public User(ObjectInputStream in) throws IOException, ClassNotFoundException {
		this.uid = in.readInt();
		this.email = in.readUTF();
		if (this.email != null && this.email.length() == 0) {
			this.email = null;
		}
		this.name = in.readUTF();
		if (this.name != null && this.name.length() == 0) {
			this.name = null;
		}
		int numCookies = in.readInt();
		this.cookies = new LinkedList<Cookie>();
		for (int i = 0; i < numCookies; i++) {
			SerializableCookie c = new SerializableCookie();
			c.readExternal(in);
			this.cookies.add(c);
		}
		this.avatarUrl = in.readUTF();
		if (this.avatarUrl.length() == 0) {
			this.avatarUrl = null;
		}
		this.facebook = in.readByte() == 1;
		this.twitter = in.readByte() == 1;
		this.foursquare = in.readByte() == 1;
		this.flickr = in.readByte() == 1;
		this.tumblr = in.readByte() == 1;
		this.fbAccessToken = in.readUTF();
		if (this.fbAccessToken != null && this.fbAccessToken.length() == 0) {
			this.fbAccessToken = null;
		}
		this.notificationsCount = in.readInt();
		this.followersCount = in.readInt();
		this.followingPeopleCount = in.readInt();
	}
	
	@SuppressWarnings("unchecked")
	public User(JSONObject props){
		super(props);
		if (props == null) return;
		this.email = JSONUtils._str("email", props);
		this.cookies = (List<Cookie>)props.opt("cookies");
		this.facebook = JSONUtils._bool("facebook", props);
		this.twitter = JSONUtils._bool("twitter", props);
		this.foursquare = JSONUtils._bool("foursquare", props);
		this.flickr = JSONUtils._bool("flickr", props);
		this.fbAccessToken = JSONUtils._str("fbAccessToken", props);
		
		JSONObject _services = props.optJSONObject("sharing_available_for");
		if (_services != null) {
			this.facebook = JSONUtils._bool("facebook", _services);
			this.twitter = JSONUtils._bool("twitter", _services);
			this.foursquare = JSONUtils._bool("foursquare", _services);
			this.flickr = JSONUtils._bool("flickr", _services);
			this.tumblr = JSONUtils._bool("tumblr", _services);
		}
	}
	
	/**
	 * Null strings are written as empty strings, since writeUTF rejects null. A null cookie list
	 * is written as a count of zero, and each cookie is wrapped in a SerializableCookie for
	 * writing.
	 */
	public void writeToOutputStream(ObjectOutputStream out) throws IOException {
		out.writeInt(this.uid);
		out.writeUTF(this.email != null ? this.email : "");
		out.writeUTF(this.name != null ? this.name : "");
		int numCookies = 0;
		if (this.cookies != null) {
			numCookies = this.cookies.size();
		}
		out.writeInt(numCookies);
		for (int i = 0; i < numCookies; i++) {
			Cookie c = this.cookies.get(i);
			SerializableCookie sc = new SerializableCookie(c);
			sc.writeExternal(out);
		}
		out.writeUTF(this.avatarUrl != null ? this.avatarUrl : "");
		out.writeByte((byte)(this.facebook ? 1 : 0));
		out.writeByte((byte)(this.twitter ? 1 : 0));
		out.writeByte((byte)(this.foursquare ? 1 : 0));
		out.writeByte((byte)(this.flickr ? 1 : 0));
		out.writeByte((byte)(this.tumblr ? 1 : 0));
		out.writeUTF(this.fbAccessToken != null ? this.fbAccessToken : "");
		out.writeInt(this.notificationsCount);
		out.writeInt(this.followersCount);
		out.writeInt(this.followingPeopleCount);
	}
	
	public void setAutoFollowFacebook(boolean autofollowOn) {
		autofollow_facebook = autofollowOn;
		archiveUser(this);
		setCurrentUser(this);
	}
	
	public void setAutoFollowTwitter(boolean autofollowOn) {
		autofollow_twitter = autofollowOn;
		archiveUser(this);
		setCurrentUser(this);
	}
	
	/**
	 * Applies the response only when Renbezo.getStatusCode gives a status from 200 to 299 and the
	 * body has success equal to 1. A missing success key reads as -1, so status 200 with no key,
	 * or with success 0, leaves the flags unchanged.
	 */
	final JsonHttpResponseHandler getSharingResponseHandler = new JsonHttpResponseHandler() {
		@Override
		public void onFinish(JSONObject json, AsyncHttpResponse httpResponse) {
			if (json != null && httpResponse != null) {
				int statusCode = Renbezo.getStatusCode(json, httpResponse);
				if (statusCode >= 200 && statusCode <= 299 && json.optInt("success", -1) == 1) {
					setServices(json);
				}
			}
		}
		
		@Override
		public void onFailure(JSONObject json, AsyncHttpResponse error) {
			Log.d(TAG, "getSharing ERROR: " + json);
			super.onFailure(json, error);
		}
	};
	
	/**
	 * Asynchronous: the flags change later, when getSharingResponseHandler gets a successful
	 * response.
	 */
	public void updateServices() {
		Renbezo.getSharingServices(getSharingResponseHandler);
	}
	
	private void setServices(JSONObject services) {
		this.facebook = JSONUtils._bool("facebook", services);
		this.twitter = JSONUtils._bool("twitter", services);
		this.foursquare = JSONUtils._bool("foursquare", services);
		this.flickr = JSONUtils._bool("flickr", services);
		this.tumblr = JSONUtils._bool("tumblr", services);
		
		archiveUser(this);
		setCurrentUser(this);
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(this.email);
		out.writeInt(this.cookies != null ? this.cookies.size() : 0);
		out.writeByte((byte)(this.facebook ? 1 : 0));
		out.writeByte((byte)(this.twitter ? 1 : 0));
		out.writeByte((byte)(this.foursquare ? 1 : 0));
		out.writeByte((byte)(this.flickr ? 1 : 0));
		out.writeByte((byte)(this.tumblr ? 1 : 0));
		out.writeString(this.fbAccessToken);
		out.writeInt(this.notificationsCount);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		sb.append("[User] uid: ").append(this.uid).append(", ");
		sb.append("email: ").append(this.email).append(", ");
		sb.append("name: ").append(this.name).append(", ");
		sb.append("avatarURL: ").append(this.avatarUrl).append(", ");
		sb.append("facebook: ").append(this.facebook).append(", ");
		sb.append("twitter: ").append(this.twitter).append(", ");
		sb.append("foursquare: ").append(this.foursquare).append(", ");
		sb.append("flickr: ").append(this.flickr).append(", ");
		sb.append("facebook token: '").append(this.fbAccessToken).append("'}");
		return sb.toString();
	}
	
	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		public User createFromParcel(Parcel in) {
			return new User(in);
		}
		public User[] newArray(int size) {
			return new User[size];
		}
	};
}
