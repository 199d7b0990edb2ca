// Small stand-in for the org.jsonmap library (not served by any registry), written from the
// app's callers: a JSON array that is a raw ArrayList (the app casts it to ArrayList<String>), with
// typed getters and JSON text output. Parsing hands on to the platform's org.json.
package org.jsonmap;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings({"rawtypes", "unchecked"})
public class JSONArray extends ArrayList {

	private static final long serialVersionUID = 1L;

	public JSONArray() {
	}

	public JSONArray(String json) throws JSONException {
		try {
			org.json.JSONArray array = new org.json.JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				add(JSONObject.wrap(array.opt(i)));
			}
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage(), e);
		}
	}

	public JSONArray(Collection<?> items) {
		super(items);
	}

	public int length() {
		return size();
	}

	/** The element, or null when the index is out of range. */
	public Object opt(int index) {
		return index >= 0 && index < size() ? get(index) : null;
	}

	public JSONObject getJSONObject(int index) {
		return optJSONObject(index);
	}

	public JSONObject optJSONObject(int index) {
		Object value = opt(index);
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	public int getInt(int index) {
		return (int) JSONObject.toLong(opt(index), 0);
	}

	public JSONArray put(Object value) {
		add(value);
		return this;
	}

	/** The elements as JSON objects, for loops over arrays of objects. */
	public List<JSONObject> toJSONList() {
		return (List<JSONObject>) (List<?>) this;
	}

	/** The JSON text as UTF-8 bytes. */
	public byte[] getBytes() {
		return toString().getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public String toString() {
		return toString(0);
	}

	/** The JSON text, one element per line indented by the given number of spaces per level. */
	public String toString(int indent) {
		StringBuilder out = new StringBuilder();
		JSONObject.write(out, this, indent, 0);
		return out.toString();
	}
}
