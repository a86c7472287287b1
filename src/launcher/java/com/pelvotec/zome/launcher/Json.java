/*
 * Converts between JSON text and plain Java values in both directions. parse reads one value with
 * JSONTokener and convert rebuilds it recursively; write turns values back into text. A byte[] is
 * written as a "base64:" string and parsed back into bytes, so it survives a round trip.
 */
package com.pelvotec.zome.launcher;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the script's JSON into the values that Flutter's codec hands to the platform (objects as
 * Maps, arrays as Lists, whole numbers as Integer or Long, "base64:..." as byte[]) and back.
 */
public final class Json {
    private Json() {
    }

    public static Object parse(String text) throws JSONException {
        // nextValue reads a single JSON value, so text after it is not parsed.
        return convert(new JSONTokener(text).nextValue());
    }

    private static Object convert(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new LinkedHashMap<>();
            // A LinkedHashMap keeps the keys in the order the iterator returns them.
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, convert(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.get(i)));
            }
            return list;
        }
        if (json instanceof String && ((String) json).startsWith("base64:")) {
            // Drops the 7-character prefix; for example "base64:AQI=" becomes the bytes {1, 2}.
            return Base64.decode(((String) json).substring(7), Base64.NO_WRAP);
        }
        // JSONObject.NULL becomes Java null; numbers, booleans and other strings pass through as
        // the tokener made them.
        return json == JSONObject.NULL ? null : json;
    }

    public static String write(Object value) {
        if (value == null) {
            return "null";
        }
        // Checked before the general array case, so a byte[] becomes one base64 string rather than
        // a list of numbers.
        if (value instanceof byte[]) {
            return quote("base64:" + Base64.encodeToString((byte[]) value, Base64.NO_WRAP));
        }
        if (value instanceof String) {
            return quote((String) value);
        }
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // A length above 1 means an entry follows "{", so ", " goes only between entries,
                // as in {"a": 1, "b": [1, 2]}.
                out.append(out.length() > 1 ? ", " : "").append(quote(String.valueOf(entry.getKey())))
                        .append(": ").append(write(entry.getValue()));
            }
            return out.append("}").toString();
        }
        // Iterables and any other array, such as int[] or Object[], are read through reflection
        // into one list and written as a JSON array.
        if (value instanceof Iterable || value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            if (value instanceof Iterable) {
                ((Iterable<?>) value).forEach(items::add);
            } else {
                for (int i = 0; i < Array.getLength(value); i++) {
                    items.add(Array.get(value, i));
                }
            }
            StringBuilder out = new StringBuilder("[");
            for (Object item : items) {
                out.append(out.length() > 1 ? ", " : "").append(write(item));
            }
            return out.append("]").toString();
        }
        // Numbers, booleans and anything else are written unquoted by String.valueOf; for example
        // 1.5f gives 1.5.
        return String.valueOf(value);
    }

    private static String quote(String text) {
        // JSONObject.quote escapes "/" as "\/"; undoing that keeps paths printed as written.
        return JSONObject.quote(text).replace("\\/", "/");
    }
}
