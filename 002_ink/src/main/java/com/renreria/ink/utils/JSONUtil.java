package com.renreria.ink.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads of optional JSON values with defaults, and a float put that takes NaN.
 */
public class JSONUtil {

	public static boolean getBoolean(JSONObject json, String key, boolean defaultValue) {
		return json.optBoolean(key, defaultValue);
	}

	/**
	 * @return The value, or NaN when the key is absent (as {@link #put(JSONObject, String, float)}
	 * leaves it for NaN).
	 */
	public static float getFloat(JSONObject json, String key) {
		return (float) json.optDouble(key);
	}

	public static float getFloat(JSONObject json, String key, float defaultValue) {
		return (float) json.optDouble(key, defaultValue);
	}

	public static int getInt(JSONObject json, String key, int defaultValue) {
		return json.optInt(key, defaultValue);
	}

	public static String getString(JSONObject json, String key, String defaultValue) {
		return json.optString(key, defaultValue);
	}

	/**
	 * @return The object, or null when the key is absent or not an object.
	 */
	public static JSONObject getJSONObject(JSONObject json, String key) {
		return json.optJSONObject(key);
	}

	/**
	 * Puts the value; NaN, which JSON cannot hold, removes the key instead.
	 */
	public static void put(JSONObject json, String key, float value) throws JSONException {
		if (Float.isNaN(value)) {
			json.remove(key);
		} else {
			json.put(key, (double) value);
		}
	}
}
