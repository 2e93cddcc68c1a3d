package com.renbezo.net;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renbezo.net.http.AsyncHttpClient;
import com.renbezo.net.http.AsyncHttpRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * The older request class: a GET or form POST run on a worker thread, whose body (or error body)
 * reaches the AsyncHTTPResponseHandler on the main looper as a stream.
 *
 * It also holds the API host. The Java system property renbezo.api.url, when set (for example
 * http://127.0.0.1:8765), replaces scheme, host and port of every API URL; otherwise the base is
 * https on the host given to initialize. URLs on the API's other host (FSAPI's) go to the same
 * base. apiUrl is the one place that does this, for both clients.
 */
public class AsyncHTTPRequest implements Runnable {

    static final String TAG = "AsyncHTTPRequest";

    public static final String API_URL_PROPERTY = "renbezo.api.url";
    static final String FACEBOOK_GRAPH_HOST = "graph.facebook.com";

    public static final int GET = 1;
    public static final int POST = 2;

    static final Charset UTF_8 = Charset.forName("UTF-8");

    static String host;
    static ExecutorService executor;
    static DefaultHttpClient client;
    static final CookieStore persistentCookies = new BasicCookieStore();

    public String url;
    public AsyncHTTPResponseHandler responseHandler;
    public boolean debug;
    public Object userData;
    public int requestMethod = GET;

    final List<NameValuePair> postParams = new ArrayList<NameValuePair>();
    boolean useCookiePersistence = true;
    List<Cookie> requestCookies;

    /**
     * @param url an absolute URL, or a path relative to the API base
     */
    public AsyncHTTPRequest(String url) {
        if (url != null && !url.matches("(?s)[A-Za-z][A-Za-z0-9+.\\-]*://.*")) {
            this.url = apiBaseUrl() + (url.startsWith("/") ? "" : "/") + url;
        } else {
            this.url = apiUrl(url);
        }
    }

    public static synchronized void initialize(String apiHost) {
        host = apiHost;
        executor();
    }

    public static synchronized void shutdown() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        if (client != null) {
            client.getConnectionManager().shutdown();
            client = null;
        }
    }

    /** Closes the idle connections. */
    public static synchronized void releaseResources() {
        if (client != null) {
            client.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
        }
    }

    /** Empties the cookie jar that requests with cookie persistence share. */
    public static void clearCookies() {
        persistentCookies.clear();
    }

    static synchronized ExecutorService executor() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool(new AsyncHttpClient.DaemonThreadFactory(TAG));
        }
        return executor;
    }

    static synchronized DefaultHttpClient client() {
        if (client == null) {
            client = AsyncHttpClient.createHttpClient();
        }
        return client;
    }

    /** The host handed to initialize, else FSAPI's. */
    public static String getHost() {
        return host != null ? host : FSAPI.API_HOST;
    }

    /** Scheme, host and port of the API, without a trailing '/'. */
    public static String apiBaseUrl() {
        String base = System.getProperty(API_URL_PROPERTY);
        if (base != null && base.trim().length() > 0) {
            base = base.trim();
            while (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            return base;
        }
        return "https://" + getHost();
    }

    /**
     * url moved to the API base when its host is one of the API's hosts, or, with the API setting
     * on, the sign-in service's host (its token check goes to the same stand-in); any other URL
     * unchanged.
     */
    public static String apiUrl(String url) {
        if (url == null) {
            return null;
        }
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            return url;
        }
        String h = uri.getHost();
        boolean signInCheck = FACEBOOK_GRAPH_HOST.equalsIgnoreCase(h) && System.getProperty(API_URL_PROPERTY, "").trim().length() > 0;
        if (h == null || !(h.equalsIgnoreCase(getHost()) || h.equalsIgnoreCase(FSAPI.API_HOST) || signInCheck)) {
            return url;
        }
        StringBuilder sb = new StringBuilder(apiBaseUrl());
        if (uri.getRawPath() != null) {
            sb.append(uri.getRawPath());
        }
        if (uri.getRawQuery() != null) {
            sb.append('?').append(uri.getRawQuery());
        }
        if (uri.getRawFragment() != null) {
            sb.append('#').append(uri.getRawFragment());
        }
        return sb.toString();
    }

    /** Reads the stream to its end as UTF-8 text; "" for a null stream. */
    public static String toString(InputStream in, long length) {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? (int) length : 1024);
        byte[] buffer = new byte[4096];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.e(TAG, "Error reading stream", e);
        }
        return new String(out.toByteArray(), UTF_8);
    }

    public void addPostParam(String key, String value) {
        postParams.add(new BasicNameValuePair(key, value));
    }

    /** When on, the request sends and keeps cookies in the shared jar; when off, only its own. */
    public void setUseCookiePersistence(boolean use) {
        useCookiePersistence = use;
    }

    /** Cookies to send with this request. */
    public void setRequestCookies(List<Cookie> cookies) {
        requestCookies = cookies;
    }

    public void execute() {
        executor().submit(this);
    }

    HttpUriRequest buildRequest() {
        HttpUriRequest request;
        if (requestMethod == POST) {
            HttpPost post = new HttpPost(url);
            post.setEntity(new UrlEncodedFormEntity(postParams, UTF_8));
            request = post;
        } else {
            request = new HttpGet(url);
        }
        request.setHeader("Accept", "application/json");
        if (debug) {
            request.setHeader(AsyncHttpRequest.HEADER_DEBUG, "true");
        }
        return request;
    }

    @Override
    public void run() {
        try {
            HttpUriRequest request = buildRequest();
            CookieStore cookies = useCookiePersistence ? persistentCookies : new BasicCookieStore();
            if (requestCookies != null) {
                for (Cookie c : requestCookies) {
                    if (c != null) {
                        cookies.addCookie(c);
                    }
                }
            }
            HttpContext context = new BasicHttpContext();
            context.setAttribute(ClientContext.COOKIE_STORE, cookies);
            HttpResponse response = client().execute(request, context);
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            byte[] body = entity != null ? EntityUtils.toByteArray(entity) : null;
            if (status >= 200 && status <= 299) {
                deliver(true, null, body);
            } else {
                deliver(false, response.getStatusLine().toString(), body);
            }
        } catch (Exception e) {
            Log.d(TAG, "Request failed: " + url, e);
            deliver(false, e.toString(), null);
        }
    }

    /** Hands the body to the response handler on the main looper. */
    void deliver(final boolean success, final String error, final byte[] body) {
        final AsyncHTTPResponseHandler handler = responseHandler;
        if (handler == null) {
            return;
        }
        Runnable callback = new Runnable() {
            @Override
            public void run() {
                InputStream in = body != null ? new ByteArrayInputStream(body) : null;
                long length = body != null ? body.length : 0;
                try {
                    if (success) {
                        handler.handleResponse(AsyncHTTPRequest.this, in, length);
                    } else {
                        handler.handleError(AsyncHTTPRequest.this, error, in, length);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Error handling response: " + url, e);
                }
            }
        };
        Looper main = Looper.getMainLooper();
        if (main != null) {
            new Handler(main).post(callback);
        } else {
            callback.run();
        }
    }
}
