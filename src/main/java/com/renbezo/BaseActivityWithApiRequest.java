package com.renbezo;

import android.util.Log;

import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.net.http.AsyncHttpResponse;
import com.renbezo.net.http.JsonHttpResponseHandler;

import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A screen that shows a paged list loaded from the API. The subclass sends each page request with
 * an ApiObjectsResponseHandler, which parses the page and hands it to the hooks below.
 */
public abstract class BaseActivityWithApiRequest extends BaseActivity {

    static final String TAG = "ApiRequestActivity";

    /**
     * The page request in flight.
     */
    protected AsyncHttpRequest apiRequest;

    /**
     * True from the moment a page is requested until its reply is handled.
     */
    protected boolean loadingData;

    /**
     * The last page requested, counted from 1; subclasses increment it before each request.
     */
    protected int currentPage;

    protected int totalPages;

    protected boolean hasMorePages() {
        return (currentPage < totalPages);
    }

    /**
     * Appends a parsed page to the list.
     */
    protected abstract boolean addData(List<?> newData);

    /**
     * Decides, for each parsed page, whether the empty message is shown.
     */
    protected abstract boolean shouldShowEmpty(List<?> newData);

    protected abstract void showEmptyMessage();

    protected abstract void hideEmptyMessage();

    protected abstract void showLoadingView();

    protected abstract void hideLoadingView();

    /**
     * Called after each page has been added.
     */
    protected abstract void onPageLoaded();

    /**
     * Handles one page reply: the list is read from data.&lt;jsonElementName()&gt;, or from data
     * itself when data is an array.
     */
    protected abstract class ApiObjectsResponseHandler<T> extends JsonHttpResponseHandler {

        protected abstract List<T> parseList(JSONArray jsonObjs);

        protected abstract String jsonElementName();

        @Override
        public void onFinish(JSONObject response) {
            if (isFinishing()) {
                return;
            }

            loadingData = false;
            hideLoadingView();

            if (Renbezo.getStatusCode(response) != HttpStatus.SC_OK) {
                showErrorDialog(R.string.generic_error, R.string.fs_offline, null);
                return;
            }

            totalPages = Renbezo.getTotalPages(response);
            // With no page count, a next link allows one more page.
            if (totalPages == 0 && Renbezo.nextPageLink(response) != null) {
                totalPages = currentPage + 1;
            }

            List<T> objects = null;
            Object data = response.opt("data");
            if (data instanceof JSONArray) {
                objects = parseList((JSONArray) data);
            } else if (data instanceof JSONObject) {
                objects = parseList(((JSONObject) data).optJSONArray(jsonElementName()));
            }
            if (objects == null) {
                objects = Collections.emptyList();
            }

            if (shouldShowEmpty(objects)) {
                showEmptyMessage();
            } else {
                hideEmptyMessage();
            }
            addData(objects);
            onPageLoaded();
        }

        @Override
        public void onFailure(JSONObject json, AsyncHttpResponse response) {
            Log.e(TAG, "onFailure: " + response);

            if (isFinishing()) {
                return;
            }

            loadingData = false;
            hideLoadingView();

            int code = Renbezo.getStatusCode(json, response);
            if (code == HttpStatus.SC_UNAUTHORIZED || code == HttpStatus.SC_FORBIDDEN) {
                handleError(response);
            } else if (response != null && response.wasInterrupted()
                    && !(response.exception instanceof SocketTimeoutException)) {
                // Cancelled on purpose: nothing to tell.
            } else {
                showTryAgainDialog();
            }
        }
    }
}
