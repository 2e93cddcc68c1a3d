package com.renbezo.net.http;

import com.renbezo.net.AsyncHTTPRequest;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Creates requests on one HTTP client, one thread pool and one cookie store, and keeps them by tag
 * so that they can be cancelled together. The cookie store goes into every request's context.
 */
public class AsyncHttpClient {

    static final int CONNECT_TIMEOUT = 15 * 1000;
    static final int SOCKET_TIMEOUT = 30 * 1000;
    static final int MAX_CONNECTIONS = 20;
    static final int MAX_CONNECTIONS_PER_ROUTE = 10;

    final DefaultHttpClient httpClient;
    final ExecutorService threadPool;
    final CookieStore cookieStore = new BasicCookieStore();
    final Map<String, List<WeakReference<AsyncHttpRequest>>> requestMap =
            new HashMap<String, List<WeakReference<AsyncHttpRequest>>>();

    public AsyncHttpClient() {
        httpClient = createHttpClient();
        threadPool = Executors.newCachedThreadPool(new DaemonThreadFactory("AsyncHttpClient"));
    }

    /**
     * A thread-safe client whose plain requests go through the proxy that the JVM's proxy
     * settings (http.proxyHost, http.proxyPort) name. Error bodies are read into memory on the
     * worker thread, so that handlers can still read them later.
     */
    public static DefaultHttpClient createHttpClient() {
        PoolingClientConnectionManager cm = new PoolingClientConnectionManager();
        cm.setMaxTotal(MAX_CONNECTIONS);
        cm.setDefaultMaxPerRoute(MAX_CONNECTIONS_PER_ROUTE);
        DefaultHttpClient client = new DefaultHttpClient(cm);
        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
        client.setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault()));
        client.addResponseInterceptor(new HttpResponseInterceptor() {
            @Override
            public void process(HttpResponse response, HttpContext context) throws IOException {
                HttpEntity entity = response.getEntity();
                if (entity != null && response.getStatusLine().getStatusCode() >= 300) {
                    response.setEntity(new BufferedHttpEntity(entity));
                }
            }
        });
        return client;
    }

    public CookieStore getCookieStore() {
        return cookieStore;
    }

    /**
     * A GET request for url, registered under tag, not yet running: the caller calls execute().
     */
    public AsyncHttpRequest get(String tag, String url, AsyncHttpResponseHandler responseHandler) {
        String target = AsyncHTTPRequest.apiUrl(url);
        return newRequest(tag, new HttpGet(target != null ? target : ""), responseHandler);
    }

    /**
     * Wraps request with a context that holds the cookie store and registers it under tag; the
     * result is not yet running.
     */
    public AsyncHttpRequest newRequest(String tag, HttpUriRequest request, AsyncHttpResponseHandler responseHandler) {
        HttpContext context = new BasicHttpContext();
        context.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
        AsyncHttpRequest r = new AsyncHttpRequest(httpClient, context, request, responseHandler);
        r.setExecutorService(threadPool);
        synchronized (requestMap) {
            List<WeakReference<AsyncHttpRequest>> list = requestMap.get(tag);
            if (list == null) {
                list = new ArrayList<WeakReference<AsyncHttpRequest>>();
                requestMap.put(tag, list);
            }
            for (Iterator<WeakReference<AsyncHttpRequest>> it = list.iterator(); it.hasNext();) {
                AsyncHttpRequest old = it.next().get();
                if (old == null || old.isDone()) {
                    it.remove();
                }
            }
            list.add(new WeakReference<AsyncHttpRequest>(r));
        }
        return r;
    }

    public void cancelRequests(String tag, boolean mayInterruptIfRunning) {
        List<WeakReference<AsyncHttpRequest>> list;
        synchronized (requestMap) {
            list = requestMap.remove(tag);
        }
        if (list != null) {
            for (WeakReference<AsyncHttpRequest> ref : list) {
                AsyncHttpRequest r = ref.get();
                if (r != null) {
                    r.cancel(mayInterruptIfRunning);
                }
            }
        }
    }

    /** Names the pool's threads; daemon threads do not keep the process alive. */
    public static class DaemonThreadFactory implements ThreadFactory {
        final String name;
        final AtomicInteger count = new AtomicInteger();

        public DaemonThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, name + " #" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    }
}
