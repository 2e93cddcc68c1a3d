package com.renbezo.net.http;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parses a response body as JSON and hands the result to the overloads that match its type; bodies
 * whose top level is neither an object nor an array reach no success callback.
 */
public class JsonHttpResponseHandler extends AsyncHttpResponseHandler {

    /**
     * Fired when a request returns successfully and contains a json object
     * at the base of the response string. Override to handle in your
     * own code.
     * @param response the parsed json object found in the server response (if any)
     */
    public void onFinish(JSONObject response, AsyncHttpResponse httpResponse){
    	onFinish(response);
    }
    
    public void onFinish(JSONObject response){}
    
    public void onFinish(JSONArray response, AsyncHttpResponse httpResponse){
    	onFinish(response);
    }
    
    public void onFinish(JSONArray response){}

    /**
     * Fired when a request fails. Override to handle in your own code.
     * @param response the parsed json object found in the server response, or null
     */
    public void onFailure(JSONObject response, AsyncHttpResponse httpResponse) { }

    
    @Override
    public void onFinish(AsyncHttpResponse response) {
    	Object jsonData = response.data;
		if (jsonData instanceof JSONObject) {
			onFinish((JSONObject) jsonData, response);
		} else if (jsonData instanceof JSONArray) {
			onFinish((JSONArray) jsonData, response);
		}
		// Drops the parsed JSON once callbacks have run, so this response no longer holds the
		// parsed body.
		response.data = null;
	}

	/**
	 * Runs only for non-error responses; a parse failure propagates as an exception, while the
	 * entity is still consumed in the finally block.
	 */
	@Override
    protected void handleResponse(AsyncHttpRequest request, AsyncHttpResponse responseContainer) throws Exception {
    	if (!isError(responseContainer)) {
    		HttpEntity entity = null;
    		try {
    			entity = responseContainer.response.getEntity();
    			String responseBody = EntityUtils.toString(entity, "UTF-8");
    			Object jsonData = new JSONTokener(responseBody).nextValue();
    			responseContainer.data = jsonData;
    		} finally {
                if (entity != null) {
                    try {
                        // Consumes the entity even after a parse failure so the underlying stream
                        // is released; an IOException here is ignored.
                        entity.consumeContent();
                    } catch (IOException e) {}
                }
            }
    	}
    }
    
    @Override
    public void onFailure(AsyncHttpResponse response) {
    	// With no HTTP response there is no body to parse, so subclasses get a null object.
    	if (response == null || response.response == null) {
    		onFailure((JSONObject) null, response);
    	} else {
    		HttpEntity entity = null;
    		try {
    			entity = response.response.getEntity();
    			String responseBody = EntityUtils.toString(entity, "UTF-8");
    			Object jsonData = new JSONTokener(responseBody).nextValue();
    			response.data = jsonData;
    			// A JSON array or scalar error body still reaches subclasses as null, though the
    			// parsed value stays in response.data.
    			if (jsonData instanceof JSONObject) {
    				onFailure((JSONObject) jsonData, response);
    			} else {
    				onFailure((JSONObject) null, response);
    			}
    		} catch (Exception e) {
    			Log.e("JsonHttp", "Error reading response", e);
    			onFailure((JSONObject) null, response);
    		} finally {
                if (entity != null) {
                    try {
                        entity.consumeContent();
                    } catch (IOException e) {}
                }
            }
    	}
    }
}
