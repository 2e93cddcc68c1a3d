package com.renbezo.model;

import android.util.Log;

import com.renbezo.net.AsyncHTTPRequest;
import com.renbezo.net.AsyncHTTPResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the models that talk to the API through the legacy AsyncHTTPRequest: a reply is parsed
 * as JSON and handed to responseData, errors go to the delegate's displayErrors.
 */
public class FSObject implements AsyncHTTPResponseHandler {

    static final String TAG = "FSObject";

    public FSObjectDelegate delegate;

    public FSObject() {
    }

    /**
     * A GET request, not yet executed, for the API path with ".json" appended and params (may be
     * null) as its query.
     */
    public static AsyncHTTPRequest requestWithPath(String path, HashMap<?, ?> params) {
        StringBuilder sb = new StringBuilder(path).append(".json");
        if (params != null && !params.isEmpty()) {
            char sep = '?';
            for (Map.Entry<?, ?> e : params.entrySet()) {
                if (e.getKey() == null || e.getValue() == null) {
                    continue;
                }
                sb.append(sep).append(encode(e.getKey().toString()))
                        .append('=').append(encode(e.getValue().toString()));
                sep = '&';
            }
        }
        return new AsyncHTTPRequest(sb.toString());
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * Receives the parsed reply, or null when the body was not a JSON object.
     */
    protected void responseData(JSONObject result, AsyncHTTPRequest request) throws JSONException {
    }

    public void handleResponse(AsyncHTTPRequest request, InputStream in, long bytesRead) throws IOException {
        String body = AsyncHTTPRequest.toString(in, bytesRead);
        JSONObject json = null;
        try {
            json = new JSONObject(body);
        } catch (JSONException e) {
            Log.w(TAG, "Response is not a JSON object: " + request.url);
        }
        try {
            responseData(json, request);
        } catch (JSONException e) {
            Log.e(TAG, "Error handling response: " + request.url, e);
        }
    }

    /**
     * Hands {"errors": [error, body]} to the delegate, when one is set.
     */
    public void handleError(AsyncHTTPRequest request, String error, InputStream errData, long errLength) throws IOException {
        Log.d(TAG, "handleError: " + error);
        if (delegate != null) {
            JSONArray errors = new JSONArray();
            errors.put(error);
            if (errData != null) {
                errors.put(AsyncHTTPRequest.toString(errData, errLength));
            }
            JSONObject json = new JSONObject();
            try {
                json.put("errors", errors);
                delegate.displayErrors(json);
            } catch (JSONException ex) {
                Log.e(TAG, "Error reporting errors", ex);
            }
        }
    }
}
