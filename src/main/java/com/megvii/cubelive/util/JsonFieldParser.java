/*
 * Reads one top-level field of a JSON object string as text, parsing the whole string again on
 * every call.
 */
package com.megvii.cubelive.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonFieldParser {

    /**
     * 解析Json中最外层"code"字段的值
     * @param data
     * @return
     */
    public static String getCode(String data) {
        String code = "";
        try {
            JSONObject jsonObject = new JSONObject(data);
            // getString turns numbers and nested values into their text form, so a code of 200
            // comes back as "200"; a missing field or malformed JSON is reported and gives "".
            code = jsonObject.getString("code");
        } catch (JSONException e) {
            LogUtil.reportException(e);
        }
        return code;
    }

    /**
     * 解析Json中最外层"data"字段的值
     * @param data
     * @return
     */
    public static String getData(String data) {
        String dataContent = "";

        try {
            JSONObject jsonObject = new JSONObject(data);
            // A nested "data" object comes back as its own JSON text, ready to be parsed again.
            dataContent = jsonObject.getString("data");
        } catch (JSONException e) {
            LogUtil.reportException(e);
        }
        return dataContent;
    }

    /**
     * 解析Json中最外层"error"字段的值。
     * @param data
     * @return
     */
    public static String getError(String data) {
        String error = "";
        try {
            JSONObject jsonObject = new JSONObject(data);
            error = jsonObject.getString("error");
        } catch (JSONException e) {
            LogUtil.reportException(e);
        }
        return error;
    }
}
