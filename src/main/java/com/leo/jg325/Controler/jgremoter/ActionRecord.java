/*
 * Stores a drive's times and actions and converts the whole record to and from one JSON string.
 * generalStringData writes each time as epoch milliseconds, or -1 for a missing time.
 * parseStringData reverses this, turns any negative value back into null and replaces the current
 * actions. getActions returns the live list, so callers add actions to it directly.
 */
package com.leo.jg325.Controler.jgremoter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recorded drive: its start and end time, the name it is kept under, and its actions.
 */
public class ActionRecord {
	private Calendar startTime;
	private Calendar endTime;
	private String keyName = "";
	private List<Action> actions = new ArrayList<Action>();

	public ActionRecord() {
	}

	public ActionRecord(Calendar startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(Calendar endTime) {
		this.endTime = endTime;
	}

	public String getKeyName() {
		return keyName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public List<Action> getActions() {
		return actions;
	}

	/** The record as one string, which parseStringData reads back. */
	public String generalStringData() {
		try {
			JSONObject json = new JSONObject();
			json.put("key", keyName);
			json.put("start", millis(startTime));
			json.put("end", millis(endTime));
			JSONArray list = new JSONArray();
			for (Action action : actions) {
				JSONObject a = new JSONObject();
				a.put("cmd", action.cmd);
				a.put("start", millis(action.startTime));
				a.put("other", millis(action.otherStartTime));
				list.put(a);
			}
			json.put("actions", list);
			return json.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Fills this record from generalStringData's string; anything else throws. */
	public ActionRecord parseStringData(String data) throws JSONException {
		JSONObject json = new JSONObject(data);
		// A missing key throws partway through, so a string without "end" leaves the key name and
		// start time already overwritten.
		keyName = json.getString("key");
		startTime = calendar(json.getLong("start"));
		endTime = calendar(json.getLong("end"));
		actions.clear();
		JSONArray list = json.getJSONArray("actions");
		for (int i = 0; i < list.length(); i++) {
			JSONObject a = list.getJSONObject(i);
			Action action = new Action(a.getString("cmd"), calendar(a.getLong("start")));
			action.otherStartTime = calendar(a.getLong("other"));
			actions.add(action);
		}
		return this;
	}

	private static long millis(Calendar c) {
		return c == null ? -1 : c.getTimeInMillis();
	}

	private static Calendar calendar(long millis) {
		// A negative value means no time. Each value of zero or more gets a new Calendar in the
		// default time zone.
		if (millis < 0)
			return null;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return c;
	}
}
