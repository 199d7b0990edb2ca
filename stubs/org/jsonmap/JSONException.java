// Small stand-in for the org.jsonmap library (not served by any registry), written from the
// app's callers: the unchecked exception its parsing and conversions throw.
package org.jsonmap;

public class JSONException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JSONException(String message) {
		super(message);
	}

	public JSONException(String message, Throwable cause) {
		super(message, cause);
	}
}
