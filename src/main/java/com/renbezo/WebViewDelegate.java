/*
 * Base delegate that receives the page events forwarded by the web view activity and fragment and
 * decides which link loads they override. It is parcelable so it can travel in extras, but the
 * parcel carries no data, so a rebuilt delegate has no activity until setActivity is called.
 */
package com.renbezo;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.WebViewClient;

public class WebViewDelegate extends WebViewClient implements Parcelable {
    protected Activity activity;

    public void setActivity(Activity act) {
        activity = act;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public WebViewDelegate() {
    }

    protected WebViewDelegate(Parcel in) {
    }

    public static final Parcelable.Creator<WebViewDelegate> CREATOR
            = new Parcelable.Creator<WebViewDelegate>() {
        public WebViewDelegate createFromParcel(Parcel in) {
            return new WebViewDelegate(in);
        }

        public WebViewDelegate[] newArray(int size) {
            return new WebViewDelegate[size];
        }
    };
}
