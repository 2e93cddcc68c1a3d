/*
 * Receives events from an AsyncHttpRequest and delivers them as onStart, onFailure and onFinish
 * callbacks. Each event is wrapped in a Message. When the handler was created on a thread with a
 * Looper, the Message is posted to that thread; otherwise it is handled at once on the sending
 * thread. handleResponse and createResponseObject, by contrast, run directly on the request's
 * worker thread and may block while reading the body.
 */
package com.renbezo.net.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

public class AsyncHttpResponseHandler {

    /**
     * Null when the constructing thread has no Looper; every send then runs the callback
     * synchronously on the worker thread.
     */
    final Handler handler;
    /**
     * Values for Message.what, and the only three that handleMessage dispatches.
     */
    static final int FAILURE_MESSAGE = 1;
    static final int START_MESSAGE = 2;
    static final int FINISH_MESSAGE = 3;

    public AsyncHttpResponseHandler() {
        // Set up a handler to post events back to the correct thread if possible
        if(Looper.myLooper() != null) {
            // The no-argument Handler binds to the Looper of the thread running this constructor,
            // so callbacks return to that thread.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    AsyncHttpResponseHandler.this.handleMessage(msg);
                }
            };
        } else {
            handler = null;
        }
    }

    public void onStart(AsyncHttpRequest request) {
    }

    public void onFinish(AsyncHttpResponse response) {
    }

    public void onFailure(AsyncHttpResponse response) {
    }

    protected void sendFailure(AsyncHttpResponse response) {
        sendMessage(obtainMessage(FAILURE_MESSAGE, response));
    }
    protected void sendStartMessage(AsyncHttpRequest request) {
        sendMessage(obtainMessage(START_MESSAGE, request));
    }

    protected void sendFinishMessage(AsyncHttpResponse response) {
        sendMessage(obtainMessage(FINISH_MESSAGE, response));
    }

    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case START_MESSAGE: {
                AsyncHttpRequest request = (AsyncHttpRequest) msg.obj;
                onStart(request);
                break;
            }
            case FAILURE_MESSAGE: {
                onFailure((AsyncHttpResponse) msg.obj);
                break;
            }
            case FINISH_MESSAGE: {
                onFinish((AsyncHttpResponse) msg.obj);
                break;
            }
        }
    }

    protected void sendMessage(Message msg) {
        if (handler != null) {
            handler.sendMessage(msg);
        } else {
            handleMessage(msg);
        }
    }

    protected Message obtainMessage(int responseMessage, Object response) {
        Message msg = null;
        if (handler != null) {
            // A pooled Message is used when a Handler exists; otherwise a plain Message is built,
            // since it is handled at once and never queued.
            msg = handler.obtainMessage(responseMessage, response);
        } else {
            msg = new Message();
            msg.what = responseMessage;
            msg.obj = response;
        }
        return msg;
    }

    public static boolean isError(AsyncHttpResponse response) {
        // Any status of 300 or above, including redirects, counts as an error.
        return response.statusCode >= 300;
    }

    AsyncHttpResponse createResponseObject(AsyncHttpRequest request, HttpResponse response) {
        AsyncHttpResponse responseObj = new AsyncHttpResponse(request);
        responseObj.response = response;
        StatusLine status = response.getStatusLine();
        int statusCode = status.getStatusCode();
        responseObj.statusCode = statusCode;
        return responseObj;
    }

    /**
     * The base version parses nothing and consumes the entity to release the connection;
     * subclasses override it to parse or store the body. It runs on the worker thread before the
     * finish message is sent.
     */
    protected void handleResponse(AsyncHttpRequest request, AsyncHttpResponse response) throws Exception {
        boolean errorReading = false;
        if (!isError(response)) {
            HttpEntity entity = null;
            try {
                entity = response.response.getEntity();
            } finally {
                if (errorReading && entity != null) {
                    try {
                        entity.consumeContent();
                    } catch (IOException e) {
                    }
                }
            }
            if (entity != null) {
                try {
                    entity.consumeContent();
                } catch (IOException e) {
                }
            }
        }
    }

}
