/*
 * Models a review shown in a feed, adding to Review the lists of great-shot and great-find
 * compliments, the notifications attached to it and a top-review flag. JSON fills these fields
 * through the initialize override, where notifications lacking a person take on the review's
 * author. The add and remove methods then edit the compliment lists, keep the matching counters in
 * step and set dirty. Instances also travel through a Parcel, and the reading constructor consumes
 * fields in exactly the order writeToParcel emits them.
 */
package com.renbezo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.renbezo.util.JSONUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class FeedReview extends Review implements Parcelable {
    
    static final String TAG = FeedReview.class.getSimpleName();

    public boolean isTopReview = false;
	public List<ReviewCompliment> greatShots;
	public List<ReviewCompliment> greatFinds;
	public List<Notification> notifications;

	public FeedReview() {
		super();
	}
	
	/**
	 * Reads the parent's fields first, then the two compliment lists, then the top-review byte
	 * stored as 1 or 0. This order must mirror writeToParcel, or every later field is misread.
	 */
	protected FeedReview(Parcel parcel) {
		super(parcel);
		
		//Parcelables
		greatShots = new LinkedList<ReviewCompliment>();
        parcel.readTypedList(greatShots, ReviewCompliment.CREATOR);
        
        greatFinds = new LinkedList<ReviewCompliment>();
        parcel.readTypedList(greatFinds, ReviewCompliment.CREATOR);
        
        //Primitives:
        isTopReview = parcel.readByte() == 1;
	}
	
	public FeedReview(JSONObject json) {
		super(json);
	}

	@Override
	protected void initialize(JSONObject json) {
		super.initialize(json);
		
		if (json != null) {
            comments = JSONUtils._objs("comments", ReviewComment.class, json);            
            // commentsLoaded is true exactly when _objs returned a list for this key, and false
            // when it returned null.
            commentsLoaded = comments != null;
            
            greatShots = JSONUtils._objs("great_shots", ReviewCompliment.class, json);
            greatFinds = JSONUtils._objs("great_finds", ReviewCompliment.class, json);
            
            notifications = JSONUtils._objs("notifications", Notification.class, json);
            // Notifications whose personId is below 1, such as the -1 default or 0, take the
            // review author's uid and name. Ones with a real id keep it, and nothing is filled
            // when user is null.
            if (notifications != null && user != null) {
            	int personId = user.uid;
        		String personName = user.name;
        		for (Notification n : notifications) {
        			if (n.personId < 1) {
        				n.personId = personId;
        				n.personName = personName;
        			}
        		}
            }
		}
	}

	@Override
	public String toString() {
		return String.format("{[FeedReview] id: %d }", reviewID);
	}
	
	/**
	 * Builds a compliment tied to this review and creates the list on first use. There is no
	 * duplicate check, so two calls for the same person add two entries and raise greatShotsCount
	 * by two.
	 */
	public void addGreatShot(String personName, int personId) {
	    ReviewCompliment rc = new ReviewCompliment();
	    rc.reviewID = this.reviewID;
	    rc.personName = personName;
	    rc.personId = personId;
	    
	    if (greatShots == null) {
	        greatShots = new LinkedList<ReviewCompliment>();
	    }
	    
	    greatShots.add(rc);
	    ++greatShotsCount;
	    dirty = true;
	}
	
	public void addGreatFind(String personName, int personId) {
	    ReviewCompliment rc = new ReviewCompliment();
        rc.reviewID = this.reviewID;
        rc.personName = personName;
        rc.personId = personId;
        
        if (greatFinds == null) {
            greatFinds = new LinkedList<ReviewCompliment>();
        }
        
        greatFinds.add(rc);
        ++greatFindsCount;
        dirty = true;
	}
	
	/**
	 * Removes only the first compliment whose personId matches, with -1 marking that none was
	 * found. The counter and dirty flag change only when something was removed, and a null list
	 * makes this a no-op.
	 */
	public void removeGreatShot(int personId) {
	    if (greatShots != null) {
            int index = -1;
            int len = greatShots.size();
            for (int i=0; i<len; i++) {
                ReviewCompliment rc = greatShots.get(i);
                if (rc.personId == personId) {
                    index = i;
                    break;
                }
            }
            
            if (index != -1)  {
                greatShots.remove(index);
                --greatShotsCount;
                dirty = true;
            }
        }
	}
	
	/**
	 * Works the same way as removeGreatShot, but on greatFinds and greatFindsCount.
	 */
	public void removeGreatFind(int personId) {
	    if (greatFinds != null) {
            int index = -1;
            int len = greatFinds.size();
            for (int i=0; i<len; i++) {
                ReviewCompliment rc = greatFinds.get(i);
                if (rc.personId == personId) {
                    index = i;
                    break;
                }
            }
            
            if (index != -1)  {
                greatFinds.remove(index);
                --greatFindsCount;
                dirty = true;
            }
        }
	}
	
	//Parcelable
    @Override
    public int describeContents() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	super.writeToParcel(dest, flags);
    	
        //Parcelables
        dest.writeTypedList(greatShots);
        dest.writeTypedList(greatFinds);
        
        //Primitives:
        dest.writeByte((byte) (isTopReview ? 1 : 0));
    }
	
	//Parcelable creator
    public static final Parcelable.Creator<FeedReview> CREATOR = new Parcelable.Creator<FeedReview>() {
        @Override
        public FeedReview createFromParcel(Parcel source) {
            return new FeedReview(source);
        }

        @Override
        public FeedReview[] newArray(int size) {
            return new FeedReview[size];
        }
    };
}
