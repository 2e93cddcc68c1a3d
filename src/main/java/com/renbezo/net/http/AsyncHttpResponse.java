/*
 * Carries the result of one AsyncHttpRequest from the worker thread to its handler: the status
 * code, the raw HttpResponse, a slot for a parsed body, and any exception that ended the request.
 * getCookies reads the cookie store from the request's HttpContext.
 */
package com.renbezo.net.http;

import java.io.InterruptedIOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;

public class AsyncHttpResponse {
    public final AsyncHttpRequest request;

    /**
     * Set when the request failed without a normal response; statusCode stays 0 in that case.
     */
    public Exception exception;
    public int statusCode;
    /**
     * Parsed body, if a handler stores one; Google and AuthResponseHandler set it back to null
     * after taking it.
     */
    public Object data;
    public HttpResponse response;
    public String downloadPath;

    public AsyncHttpResponse(AsyncHttpRequest _request) {
        request = _request;
    }

    /**
     * Returns null, never an empty list, when there is no context, no cookie store or no cookies.
     */
    public List<Cookie> getCookies() {
        if (request != null && request.context != null) {
            CookieStore cookieStore = (CookieStore) request.context.getAttribute(ClientContext.COOKIE_STORE);
            if (cookieStore == null) {
                return null;
            }
            List<Cookie> cookies = cookieStore.getCookies();
            return cookies == null || cookies.isEmpty() ? null : cookies;
        } else {
            return null;
        }
    }

    /**
     * Lets callers tell cancellation apart from real failures, as AuthResponseHandler does to skip
     * error dialogs.
     */
    public boolean wasInterrupted() {
        return (exception != null) && (exception instanceof InterruptedException
                || exception instanceof InterruptedIOException);
    }

    public String getErrorMessage() {
        return exception != null ? exception.getLocalizedMessage() : null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        if (request != null) {
            sb.append("url:\"").append(request.getUrl()).append("\",");
        }
        sb.append("statusCode:").append(statusCode).append(',');
        if (exception != null) {
            sb.append("exception:").append(exception);
        }
        sb.append('}');
        return sb.toString();
    }
}
