// Small stand-in for the org.jsonmap library (not served by any registry), written from the
// app's callers: the hook the app installs in JSONObject.valueResolver (see Utils' static block).
package org.jsonmap;

public interface ValueResolver {

	/** Converts a size given in device-independent pixels ("dpx") to screen pixels. */
	int dpx2px(int value);

	/** Picks and resolves a resource URL (a string or a list of alternatives) against a base URL. */
	String realUrl(Object url, String faqUrl);

	/** Returns the value a variant dict ({"$var": ..., "$default": ...}) stands for. */
	Object resolve(JSONObject dict);
}
