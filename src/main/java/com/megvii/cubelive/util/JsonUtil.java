/*
 * Wraps JSON conversion: object to JSON and JSON to object through Gson,
 * single-field reads through org.json, and XML to JSON through org.json.XML. Each method catches
 * its own exceptions and returns a default instead of throwing.
 */
package com.megvii.cubelive.util;

import java.lang.reflect.Type;

import org.json.JSONObject;
import org.json.XML;

public class JsonUtil {

	public static final int MODE_GSON = 1;
	public static final int MODE_GSON_UPPER_CAMEL = 2;

	/**
	 * Returns "" for a null object, an unknown mode or a failed conversion.
	 */
	public static String toJson(Object object, int mode) {
		if(object == null) {
			return "";
		}

		try {
			if(mode == MODE_GSON) {
				return new com.google.gson.Gson().toJson(object);
			}
			if(mode == MODE_GSON_UPPER_CAMEL) {
				return new com.google.gson.GsonBuilder().setFieldNamingPolicy(com.google.gson.FieldNamingPolicy.UPPER_CAMEL_CASE).create().toJson(object);
			}
		} catch (Exception e) {
		}

		return "";
	}

	public static int getJsonInt(String json, String key) {
		try {
			return new JSONObject(json).getInt(key);
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * optLong gives 0 for a missing key, and the long is widened to the declared double return
	 * type.
	 */
	public static double getJsonLong(String json, String key) {
		try {
			return new JSONObject(json).optLong(key);
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * A missing key gives "". If the text is not a JSON object, the original text itself is
	 * returned.
	 */
	public static String getJsonString(String json, String key) {
		try {
			return new JSONObject(json).optString(key);
		} catch (Exception e) {
		}
		return json;
	}

	public static <T> T parseXml(String xml, Type type) {
		String json = xmlToJson(xml);
		return fromJson(json, type);
	}

	/**
	 * Logs the message and returns null when parsing fails.
	 */
	public static <T> T fromJson(String json, Type type) {
		T obj = null;
		try {
			obj = new com.google.gson.Gson().fromJson(json, type);
		} catch (Exception e) {
			LogUtil.logError("vcLog_command_", e.getMessage());
		}

		return obj;
	}

	public static void putJson(JSONObject json, String key, Object value) {
		try {
			json.put(key, value);
		} catch (Exception e) {
		}
	}

	public static double getJsonDouble(String json, String key) {
		try {
			return new JSONObject(json).getDouble(key);
		} catch (Exception e) {
		}
		return 0;
	}

	public static String xmlToJson(String xml) {
		String json = "";
		try {
			json = XML.toJSONObject(xml).toString();
		} catch (Exception e) {
		}

		if (json == null) {
			json = "";
		}
		return json;
	}

}
