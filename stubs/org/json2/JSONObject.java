// Stand-in for JSON.org's JSONObject under the host app's package name: hands on to Android's org.json, with unchecked errors.
package org.json2;

import org.json.JSONException;

public class JSONObject {
	private final org.json.JSONObject json;

	private JSONObject(org.json.JSONObject json) {
		this.json = json;
	}

	public JSONObject(String source) {
		try {
			json = new org.json.JSONObject(source);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public JSONObject getJSONObject(String key) {
		try {
			return new JSONObject(json.getJSONObject(key));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public String getString(String key) {
		try {
			return json.getString(key);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
}
