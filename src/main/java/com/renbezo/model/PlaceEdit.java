/*
 * Turns one place edit record from JSON into its editor, apply time and three lists of readable
 * messages for added, changed and removed fields. The message templates are Android string
 * resources held in static fields shared by all instances and loaded on the first construction
 * with non-null props. Each parse method formats one message per well-formed entry and skips the
 * rest.
 */
package com.renbezo.model;

import android.content.res.Resources;
import android.text.TextUtils;

import com.renbezo.R;
import com.renbezo.util.JSONUtils;
import com.renbezo.util.Macros;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceEdit {
	static String addedKeyVal, removedKeyVal, changedTo, changedFromTo;

	static void loadResources() {
		Resources r = Macros.FS_APPLICATION().getResources();
		changedFromTo = r.getString(R.string.place_edit_changed_key_from_to);
		changedTo = r.getString(R.string.place_edit_changed_key_to);
		addedKeyVal = r.getString(R.string.place_edit_added_key_value);
		removedKeyVal = r.getString(R.string.place_edit_removed_key_value);
	}

	public Person editor;
	public Date appliedAt;
	public List<String> adds;
	public List<String> changes;
	public List<String> removes;

	public PlaceEdit(JSONObject props) {
		if (props != null) {
			// changedFromTo serves as the loaded flag for all four templates, since loadResources
			// sets them together.
			if (changedFromTo == null)
				loadResources();

			editor = JSONUtils._obj("editor", Person.class, props);
			appliedAt = JSONUtils._date("applied_at", props);
			JSONObject summary = props.optJSONObject("summary");
			// Without a summary, or without one of its arrays, the matching list stays null rather
			// than empty.
			if (summary != null) {
				adds = parseAdded(summary.optJSONArray("added"));
				changes = parseChanged(summary.optJSONArray("changed"));
				removes = parseRemoved(summary.optJSONArray("removed"));
			}
		}
	}

	List<String> parseAdded(JSONArray added) {
		if (added == null)
			return null;
		int length = added.length();
		List<String> array = new LinkedList<String>();
		for (int ii = 0; ii < length; ii++) {
			JSONArray entry = added.optJSONArray(ii);
			// Each entry must be an array of at least [key, value]; shorter entries and non-arrays
			// are skipped, so the list may be shorter than the input.
			if (entry == null || entry.length() < 2)
				continue;

			String key = entry.optString(0);
			String value = entry.optString(1);
			String message = String.format(addedKeyVal, key, value);
			array.add(message);
		}
		return array;
	}

	List<String> parseChanged(JSONArray changed) {
		if (changed == null)
			return null;
		int length = changed.length();
		List<String> array = new LinkedList<String>();
		for (int ii = 0; ii < length; ii++) {
			JSONArray entry = changed.optJSONArray(ii);
			if (entry == null || entry.length() < 2)
				continue;

			String key = entry.optString(0);
			// A changed entry has the shape [key, [from, to]]; a non-array second element is
			// skipped.
			JSONArray fromTo = entry.optJSONArray(1);
			if (fromTo == null)
				continue;

			String from = fromTo.optString(0);
			String to = fromTo.optString(1);
			String message;
			// Example: ["name", ["Cafe", ""]] fills changedFromTo with "''" as the new value,
			// ["name", ["", "Cafe"]] uses changedTo, and ["name", ["Cafe", "Bistro"]] fills
			// changedFromTo with both values.
			if (TextUtils.isEmpty(to)) {
				message = String.format(changedFromTo, key, from, "''");
			} else if (TextUtils.isEmpty(from)) {
				message = String.format(changedTo, key, to);
			} else {
				message = String.format(changedFromTo, key, from, to);
			}
			array.add(message);
		}
		return array;
	}

	List<String> parseRemoved(JSONArray removed) {
		if (removed == null)
			return null;
		int length = removed.length();
		List<String> array = new LinkedList<String>();
		for (int ii = 0; ii < length; ii++) {
			JSONArray entry = removed.optJSONArray(ii);
			if (entry == null || entry.length() < 2)
				continue;

			String key = entry.optString(0);
			String value = entry.optString(1);
			String message = String.format(removedKeyVal, key, value);
			array.add(message);
		}
		return array;
	}

}
