package com.renbezo.net;

import android.text.TextUtils;
import android.util.Log;

import com.renbezo.model.User;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.cookie.Cookie;

public class FSAPI {

    static final String LOG_TAG = "FSAPI";

    static final String API_SCHEME = "api://";
    static final String API_HOST = "www.renbezo.com";

    /**
     * One handler instance serves every request this class sends; it keeps no per-request state.
     */
    static AsyncHTTPResponseHandler responseHandler = new AsyncHTTPResponseHandler() {

        @Override
        public void handleResponse(AsyncHTTPRequest request, InputStream in, long contentLength) throws IOException {
        }

        @Override
        public void handleError(AsyncHTTPRequest request, String error, InputStream in, long contentLength) throws IOException {
            Log.d(LOG_TAG, "handleError: '" + error + "': " + request.url + "\n" + AsyncHTTPRequest.toString(in, contentLength));
        }
    };

    public static void apiRequestRelative(String s) {
        if (!TextUtils.isEmpty(s)) {
            int i = s.indexOf(API_SCHEME);
            if (i != -1) {
                String apiRelativeString = s.substring(i + API_SCHEME.length());
                String apiURLString = String.format("https://%s/%s", API_HOST, apiRelativeString);
                Log.d(LOG_TAG, "found api url string: " + apiURLString);
                apiRequest(apiURLString);
            }
        }
    }

    public static void apiRequest(String url) {
        User user = User.currentUser();
        List<Cookie> cookies = null;
        if (user != null) {
            cookies = user.cookies;
        }
        AsyncHTTPRequest request = new AsyncHTTPRequest(url);
        // With no signed-in user, or a user without cookies, the request keeps its default cookie
        // handling. Otherwise persistence is turned off and the user's cookie list is set on the
        // request instead.
        if (cookies != null) {
            request.setUseCookiePersistence(false);
            request.setRequestCookies(cookies);
        }
        request.responseHandler = responseHandler;
        request.debug = true;
        request.execute();
        Log.d(LOG_TAG, request.url);
    }
}
