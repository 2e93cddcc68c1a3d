/*
 * Callbacks through which model objects report results, success and error JSON, and search events
 * to a listener; Deal calls displayErrors with an errors array.
 */
package com.renbezo.model;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public interface FSObjectDelegate {
	
	/// Result and failed operations
	public void finishedAction(JSONObject result) throws JSONException;
	public void displaySuccess(JSONObject result) throws JSONException;
	public void displayErrors(JSONObject result) throws JSONException;
	
	/// Search callbacks
	public void doSearchWithName(String name);
	public void FSResponse(List<FSObject> results);
}
