/*
 * Converts between org.json trees and plain Java collections in both directions, recursing through
 * nested objects and arrays.
 */
package utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * JSONObject.NULL becomes Java null, objects become Maps and arrays become Lists. Strings,
     * numbers and booleans pass through unchanged.
     */
    private static Object toJavaObject(Object object) throws JSONException {
        if (object == JSONObject.NULL) {
            return null;
        } else if (object instanceof JSONObject) {
            return toMap((JSONObject) object);
        } else if (object instanceof JSONArray) {
            return toList((JSONArray) object);
        } else {
            return object;
        }
    }


    /**
     * Maps become JSONObjects with each key's toString as the name, and Iterables become
     * JSONArrays. Any other value is returned as it is.
     */
    public static Object toJsonValue(Object value) throws JSONException {
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            Map map = (Map) value;
            for (Object key : map.keySet()) {
                json.put(key.toString(), toJsonValue(map.get(key)));
            }
            return json;
        } else if (value instanceof Iterable) {
            JSONArray json = new JSONArray();
            for (Object v : ((Iterable) value)) {
                json.put(toJsonValue(v));
            }
            return json;
        } else {
            return value;
        }
    }

    /**
     * Keeps element order, and an empty array gives an empty list.
     */
    public static List toList(JSONArray array) throws JSONException {
        List list = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            list.add(toJavaObject(array.get(i)));
        }
        return list;
    }

    /**
     * Collects into a HashMap, so the JSONObject's key order is not kept.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator keys = object.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            map.put(key, toJavaObject(object.get(key)));
        }
        return map;
    }
}
