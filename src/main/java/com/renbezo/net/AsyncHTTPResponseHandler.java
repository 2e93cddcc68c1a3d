/*
 * Callback contract for an AsyncHTTPRequest: handleResponse gets the body stream and byte count;
 * handleError gets the message and error stream.
 */
package com.renbezo.net;

import java.io.IOException;
import java.io.InputStream;

public interface AsyncHTTPResponseHandler {
	void handleResponse(final AsyncHTTPRequest request, final InputStream in, final long bytesRead) throws IOException;
	void handleError(final AsyncHTTPRequest request, final String errorMessage, final InputStream err, final long bytesDownloaded) throws IOException;
}
