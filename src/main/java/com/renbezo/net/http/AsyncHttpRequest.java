/*
 * Runs one Apache HttpClient request on an executor thread and reports its progress through an
 * AsyncHttpResponseHandler. execute submits the object to an executor that must be set beforehand.
 * run sends a start message and performs the request under the client's retry policy. The handler
 * then reads the response on the worker thread before a finish or failure message is posted.
 * cancel aborts the underlying request and cancels the Future. The user-data slot lets a caller
 * attach context that its handler reads back from the response.
 */
package com.renbezo.net.http;

import android.util.Log;

import com.renbezo.RenbezoApplication;
import com.renbezo.util.Macros;

import java.io.IOException;
import java.net.ConnectException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class AsyncHttpRequest implements Runnable {

    public static final String HEADER_DEBUG = "X-Debug-Mode";

    final AbstractHttpClient client;
    final HttpContext context;
    final HttpUriRequest request;
    /**
     * Attempts that failed with an I/O error, incremented before each retry decision and passed to
     * the retry handler.
     */
    int executionCount;
    AsyncHttpResponseHandler responseHandler;
    /**
     * Opaque caller context that only the caller and its handler interpret.
     */
    Object data;

    Future<?> future;
    ExecutorService executorService;

    public AsyncHttpRequest(AbstractHttpClient client, HttpContext context, HttpUriRequest request, AsyncHttpResponseHandler responseHandler) {
        this.client = client;
        this.context = context;
        this.request = request;
        this.responseHandler = responseHandler;
    }

    public String getUrl() {
        return request != null ? request.getURI().toString() : null;
    }

    public void setUserData(Object o) {
        data = o;
    }

    public Object getUserData() {
        return data;
    }

    public void setResponseHandler(AsyncHttpResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

    public AsyncHttpResponseHandler getResponseHandler() {
        return responseHandler;
    }

    /**
     * Does nothing unless setExecutorService was called first; the request is then neither run nor
     * reported, and future stays null.
     */
    public void execute() {
        if (executorService != null) {
            future = executorService.submit(this);
        }
    }

    public void setExecutorService(ExecutorService execSvc) {
        executorService = execSvc;
    }

    public void setFuture(Future<?> future) {
        this.future = future;
    }

    public Future<?> getFuture() {
        return future;
    }

    /**
     * The abort is tried first so that a connection already in progress is cut. The result is the
     * Future's cancel result, or false when the request was never submitted.
     */
    public boolean cancel(boolean mayInterruptThread) {
        try {
            request.abort();
        } catch (Exception e) {
            // thread may or may not have an active connection object - this is to be expected
        }
        return future != null ? future.cancel(mayInterruptThread) : false;
    }

    public boolean isCancelled() {
        // Without a Future the request was run directly, so the current thread's interrupt flag
        // stands in for cancellation.
        return future != null ? future.isCancelled() : Thread.currentThread().isInterrupted();
    }

    public boolean isDone() {
        return (future != null) ? future.isDone() : false;
    }

    /**
     * Set the timeout for socket operations.
     * @param timeout milliseconds
     */
    public void setTimeout(int timeout) {
        if (request != null) {
            // The connect timeout and the socket read timeout both get the same value, set on a
            // copy of the params that is then put back on the request.
            HttpParams params = request.getParams().copy();
            HttpConnectionParams.setConnectionTimeout(params, timeout);
            HttpConnectionParams.setSoTimeout(params, timeout);
            request.setParams(params);
        }
    }

    /**
     * Indicates to the server that it should provide debug logging
     * @param onOff
     */
    public void setDebug(boolean onOff) {
        if (onOff) {
            request.setHeader(HEADER_DEBUG, "true");
        } else {
            request.removeHeaders(HEADER_DEBUG);
        }
    }

    public void addHeader(String key, String value) {
        request.addHeader(key, value);
    }

    @Override
    public void run() {
        try {
            // The start message goes out before the cancel check, so a handler sees onStart even
            // for a request cancelled before it ran.
            if (responseHandler != null) {
                responseHandler.sendStartMessage(this);
            }
            if (future == null || !future.isCancelled()) {
                makeRequestWithRetries();
            }
        } catch (Exception e) {
            AsyncHttpResponseHandler handler = responseHandler;
            if (handler != null) {
                AsyncHttpResponse responseObj = new AsyncHttpResponse(this);
                if (e != null) {
                    responseObj.exception = e;
                }
                handler.sendFailure(responseObj);
                handler.sendFinishMessage(responseObj);
            }
        }
    }

    void makeRequestWithRetries() throws Exception {
        boolean retry = true;
        IOException cause = null;
        HttpRequestRetryHandler retryHandler = client.getHttpRequestRetryHandler();
        while (retry) {
            // Checked on every pass so that an interrupted thread stops between attempts.
            if(Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            try {
                makeSingleRequest();
                return;
            } catch (IOException e) { // Retry
                cause = e;
                // The client's retry handler decides from the exception and the attempt count
                // whether to try again.
                retry = retryHandler.retryRequest(cause, ++executionCount, context);
                Log.d("AHR", "makeRequestWithRetries: IOException: retry? " + retry
                        + ", executionCount: " + executionCount + " :: " + e
                        + "\n connection: " + context.getAttribute(ExecutionContext.HTTP_CONNECTION));
                // Once three attempts have failed, a missing network connection ends the loop even
                // if the retry handler would allow a fourth try.
                if (executionCount >= 3) {
                    RenbezoApplication app = Macros.FS_APPLICATION();
                    if (app != null && !app.haveInternet()) {
                        retry = false;
                    }
                }
            } catch (NullPointerException e) { // An NPE from HttpClient is treated as a retryable IO error
                // Wrapping the NPE in an IOException puts it under the same retry policy and makes
                // the final throw an IOException.
                cause = new IOException("NPE in HttpClient: " + e.getMessage());
                retry = retryHandler.retryRequest(cause, ++executionCount, context);
                if (!retry) {
                    Log.d("AHR", "Won't retry " + cause + ", executionCount: " + executionCount);
                }
            }
        }
        // cause holds the error from the last attempt when the loop ends.
        if (cause != null) {
            throw cause;
        } else {
            ConnectException ex = new ConnectException();
            throw ex;
        }
    }

    void makeSingleRequest() throws Exception {
        // Checked before sending so a request cancelled between retries is not sent again.
        if (isCancelled()) {
            Log.d("AsyncHR", "We're canceled!");
            throw new InterruptedException();
        }
        // An aborted request is only logged here; execution still proceeds to client.execute.
        if (request instanceof HttpRequestBase && ((HttpRequestBase) request).isAborted()) {
            Log.d("AsyncHR", request.getURI() + " is aborted!!");
        }
        HttpResponse response = client.execute(request, context);
        // An interrupt during the exchange discards the response rather than delivering it.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        AsyncHttpResponseHandler handler = responseHandler;
        if (handler != null) {
            AsyncHttpResponse responseObj = handler.createResponseObject(this, response);
            // A status of 300 or above sends only a failure message, with no finish message, and
            // the body is not read. On success, handleResponse reads the body on this worker
            // thread before the finish message is posted. An IOException thrown there re-sends the
            // request through the retry loop, while any other exception reaches run's failure
            // path.
            if (AsyncHttpResponseHandler.isError(responseObj)) {
                handler.sendFailure(responseObj);
            } else {
                handler.handleResponse(this, responseObj);
                handler.sendFinishMessage(responseObj);
            }
        }
    }
}
