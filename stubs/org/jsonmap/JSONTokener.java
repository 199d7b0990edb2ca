// Small stand-in for the org.jsonmap library (not served by any registry), written from the
// app's callers: reads one JSON value of any kind from a text.
package org.jsonmap;

public class JSONTokener {

	private final String text;

	public JSONTokener(String text) {
		this.text = text;
	}

	/**
	 * Returns a JSONObject, JSONArray, String, Integer, Long, Double, Boolean or null.
	 */
	public Object nextValue() throws JSONException {
		try {
			return JSONObject.wrap(new org.json.JSONTokener(text).nextValue());
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage(), e);
		}
	}
}
