/*
 * Turns the JSON reply to a sign-in request into either a stored account or an error dialog. Two
 * reply shapes are accepted. One is wrapped with a "meta" object: its status comes from
 * Renbezo.getStatusCode and the person sits under data.person. In the bare shape the HTTP status
 * applies and the whole object is the person. On success the person JSON gains the session
 * cookies, and the request's user data is read as either a token string or a credentials map.
 * saveAccount then stores the user, loads its cookies and schedules a ping. Subclasses must supply
 * showErrorDialog.
 */
package com.renbezo.net.http;

import android.text.TextUtils;
import android.util.Log;

import com.renbezo.RenbezoApplication;
import com.renbezo.R;
import com.renbezo.model.User;
import com.renbezo.net.Renbezo;
import com.renbezo.notifications.PingService;
import com.renbezo.util.Macros;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles JSON responses to sign-in requests and saves the signed-in account.
 */
public class AuthResponseHandler extends JsonHttpResponseHandler {
    static final String TAG = "AuthRespHndlr";

    @Override
    public void onFinish(AsyncHttpResponse response) {
        Object data = response.data;
        if (!(data instanceof JSONObject)) {
            handleError(response);
        } else {
            response.data = null;
            JSONObject json = (JSONObject) data;
            // The presence of a "meta" key selects the wrapped reply format, whose status may
            // differ from the HTTP status.
            boolean API_V1 = json.has("meta");
            int status;
            if (API_V1) {
                status = Renbezo.getStatusCode(json);
            } else {
                status = response.statusCode;
            }
            if (status >= 200 && status <= 299) {
                // A missing "success" field yields -1 and passes; only an explicit 0 is a
                // rejection. If success is 0 but no errors array can be parsed, the account is
                // still saved.
                if (json.optInt("success",-1) == 0) {
                    String errors = parseErrors(Renbezo.getErrors(json));
                    if (errors != null) {
                        showErrorDialog(R.string.generic_error, 0, errors, android.R.string.ok);
                        return;
                    }
                }
                try {
                    Object userData = response.request.getUserData();
                    JSONObject person;
                    if (API_V1) {
                        JSONObject _data = json.optJSONObject("data");
                        if (_data != null) {
                            person = _data.optJSONObject("person");
                        } else {
                            person = null;
                        }
                    } else {
                        person = json;
                    }
                    // We need to get the cookies from the URLConnections involved
                    if (person != null) {
                        // Adds the cookie list from the request's cookie store so the saved user
                        // carries the session. When there are no cookies the list is null, and
                        // org.json's put then removes the key instead.
                        person.put("cookies", response.getCookies());
                        // A String user data is stored under fbAccessToken, and a HashMap is taken
                        // as credentials; any other type adds neither.
                        if (userData != null && userData instanceof String) {
                            person.put("fbAccessToken", userData);
                        }
                        HashMap<String, String> credentials = null;
                        if (userData instanceof HashMap<?,?>) {
                            // Unchecked cast; the map is read only for its "email" and "password"
                            // entries.
                            credentials = (HashMap<String, String>) userData;
                        }
                        saveAccount(person, credentials);
                    } else {
                        handleError(response);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error processing auth response", e);
                    handleError(response);
                }
            } else {
                handleError(response);
            }
        }
    }

    @Override
    public void onFailure(JSONObject errorResponse, AsyncHttpResponse response) {
        Log.d(TAG, "onFailure(" + errorResponse + ")");
        if (errorResponse == null) {
            handleError(response);
        } else {
            boolean API_V1 = errorResponse.has("meta");
            int status;
            if (API_V1) {
                status = Renbezo.getStatusCode(errorResponse);
            } else {
                status = response.statusCode;
            }
            // Only 4xx statuses show the server's own messages, and 401 or 403 also clears the
            // account first. Any other status, or a 4xx without a readable errors array, falls
            // through to handleError.
            if (status >= 400 && status <= 499) {
                if (status == 403 || status == 401) {
                    Macros.FS_APPLICATION().clearAccount(TAG);
                }
                String errors = parseErrors(Renbezo.getErrors(errorResponse));
                if (errors != null) {
                    showErrorDialog(R.string.generic_error, 0, errors, android.R.string.ok);
                    return;
                }
            }
            handleError(response);
        }
    }

    /**
     * Joins the messages with newlines and no trailing newline, so ["Bad email","Too short"] gives
     * "Bad email\nToo short". An empty array gives an empty string, not null, so callers still
     * show a dialog. A null array or an entry that cannot be read gives null.
     */
    String parseErrors(JSONArray array) {
        if (array != null) {
            try {
                StringBuilder sb = new StringBuilder();
                int len = array.length();
                for (int i = 0; i < len; i++) {
                    sb.append(array.getString(i));
                    if (i < len - 1) {
                        sb.append('\n');
                    }
                }
                return sb.toString();
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing error response", e);
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The order of checks decides what the user sees. First, a 401 or 403 clears the account. Then
     * no network connection takes priority over everything else, and an interrupted request shows
     * nothing. Otherwise the exception message is shown as is, or a generic retry message when
     * there is none. These checks use the HTTP status, not a status inside the JSON.
     */
    void handleError(AsyncHttpResponse response) {
        RenbezoApplication app = Macros.FS_APPLICATION();
        if (response != null && (response.statusCode == 403 || response.statusCode == 401)) {
            // our session is expired. Sign out.
            Macros.FS_APPLICATION().clearAccount(TAG);
        }
        if (app != null && !app.haveInternet()) {
            showErrorDialog(R.string.network_error, R.string.no_network, null, android.R.string.ok);
        } else if (response != null && response.wasInterrupted()) {
            // Interrupted requests show no error
        } else {
            String err = null;
            if (response != null) {
                err = response.getErrorMessage();
            }
            if (!TextUtils.isEmpty(err)) {
                showErrorDialog(R.string.network_error, 0, err, android.R.string.ok);
            } else {
                showErrorDialog(R.string.network_error, R.string.please_try_again, null, android.R.string.ok);
            }
        }
    }

    protected void showErrorDialog(int title, int message, String messageText, int button) {
        // Supposed to be overriden
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * The email is saved to defaults and fills the user's email only when the server sent none;
     * the password is stored only in its encoded form. The user is archived and made current
     * before its cookies are loaded into the client, and the ping is scheduled only after that.
     */
    public void saveAccount(JSONObject json, HashMap<String, String> credentials) {
        User user = new User(json);
        if (credentials != null) {
            String email = credentials.get("email");
            Macros.FS_DEFAULT_SET_STRING("email", email);
            if (user != null && TextUtils.isEmpty(user.email)) {
                user.email = email;
            }
            String encodedPasswd = Renbezo.encryptToBase64(credentials.get("password"));
            Macros.FS_DEFAULT_SET_STRING("password", encodedPasswd);
        }
        User.archiveUser(user);
        User.setCurrentUser(user);
        Log.d(TAG, "saveAccount: " + user + " written");
        if (user != null) {
            Renbezo.loadCookies(user.cookies);
        }
        PingService ping = Macros.FS_PING_SERVICE();
        if (ping != null && user != null) {
            ping.schedulePing(true, true);
        }
    }
}
