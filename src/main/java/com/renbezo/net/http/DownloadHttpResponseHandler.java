/*
 * Stores the body of a successful download in the app cache under the request URL instead of
 * parsing it. If the cache write fails, an exception is thrown, which AsyncHttpRequest.run turns
 * into failure and finish messages.
 */
package com.renbezo.net.http;

import android.util.Log;

import com.renbezo.util.Macros;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

public class DownloadHttpResponseHandler extends AsyncHttpResponseHandler {

    public DownloadHttpResponseHandler() {
        super();
    }

    @Override
    protected void handleResponse(AsyncHttpRequest request, AsyncHttpResponse response) throws Exception {
        if (!isError(response)) {
            HttpEntity entity = response.response.getEntity();
            // HttpEntity reports a negative length when the length is unknown, and the value is
            // cast to int before it reaches the cache.
            int length = (int) entity.getContentLength();
            InputStream in = entity.getContent();
            // The content is wrapped in FlushedInputStream, so any skip on it keeps going until
            // the full count is skipped or the stream skips nothing.
            boolean success = Macros.FS_CACHE().putUrl(request.getUrl(), new FlushedInputStream(in), length);
            boolean errorReading = !success;
            if (entity != null) {
                try {
                    // Consumed after the cache write so the connection is released even when
                    // storing failed.
                    entity.consumeContent();
                } catch (IOException e) {
                }
            }
            if (errorReading) {
                Log.e("DownloadHRH", "re-throwing Exception!");
                // This is not an IOException, so the request is not retried and goes straight to
                // the failure path.
                throw new Exception("Error saving cache file");
            }
        }
    }

    /**
     * Keeps skipping until the requested count is reached or the wrapped stream skips nothing.
     */
    static public class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            // Asking for 100 when the wrapped stream skips 60 and then 40 returns 100. If it skips
            // 60 and then 0, the loop stops and 60 is returned.
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                    break;
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }
}
