// Stand-in for the command-line framework's JsonUtils: reading values out of json-simple objects.
package org.swift.common.cli;

import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JsonUtils {

	/** The value as text: a nested object or array as JSON text; null when the key is absent. */
	public static String getString(JSONObject json, String key) {
		Object value = json == null ? null : json.get(key);
		if (value instanceof JSONAware) {
			return ((JSONAware) value).toJSONString();
		}
		return value == null ? null : value.toString();
	}

	/** One level down: the subkey of the object under key, or null. */
	public static String getString(JSONObject json, String key, String subkey) {
		Object value = json == null ? null : json.get(key);
		return value instanceof JSONObject ? getString((JSONObject) value, subkey) : null;
	}

	/** An id given as a number or a numeric string; null otherwise. */
	public static Long getLongOrNull(JSONObject json, String key) {
		Object value = json == null ? null : json.get(key);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return value != null && CliUtils.isNumeric(value.toString()) ? Long.valueOf(value.toString()) : null;
	}

	/** Like getLongOrNull, with 0 for a missing or non-numeric value. */
	public static Long getLong(JSONObject json, String key) {
		Long value = getLongOrNull(json, key);
		return value == null ? 0L : value;
	}

	public static Boolean getBooleanOrNull(JSONObject json, String key) {
		String value = getString(json, key);
		return value == null ? null : Boolean.valueOf(value);
	}

	/** False when absent. */
	public static boolean getBoolean(JSONObject json, String key) {
		return Boolean.TRUE.equals(getBooleanOrNull(json, key));
	}

	/** The parsed object, or null for blank text or text that is not a JSON object. */
	public static JSONObject getJsonOrNull(String text) {
		Object value = parse(text);
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	/** The parsed object, or an empty one for blank text or text that is not a JSON object. */
	public static JSONObject getJson(String text) {
		JSONObject json = getJsonOrNull(text);
		return json == null ? new JSONObject() : json;
	}

	/** The parsed array, or an empty one for blank text or text that is not a JSON array. */
	public static JSONArray getJsonArray(String text) {
		Object value = parse(text);
		return value instanceof JSONArray ? (JSONArray) value : new JSONArray();
	}

	private static Object parse(String text) {
		if (text == null || text.isBlank()) {
			return null;
		}
		try {
			return new JSONParser().parse(text);
		} catch (ParseException exception) {
			return null;
		}
	}
}
