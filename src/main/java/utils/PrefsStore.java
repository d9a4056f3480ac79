/*
 * Stores typed values and Gson-serialized objects in the private SharedPreferences file my_prefs
 * through one shared instance. init must run before put or get, because it creates the
 * preferences, the editor and the Gson they use. The same editor is reused for every put.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

public class PrefsStore {

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private Gson gson;
    private static PrefsStore instance = null;

    public static synchronized PrefsStore getInstance() {
        if (instance == null) {
            instance = new PrefsStore();
        }
        return instance;
    }

    public void init(Context context) {
        this.prefs = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        this.editor = this.prefs.edit();
        this.gson = new Gson();
    }

    // Doubles are stored as their raw long bits
    private void putDouble(String key, double value) {
        this.editor.putLong(key, Double.doubleToRawLongBits(value));
    }

    private double getDouble(String key, double defaultValue) {
        // A missing key falls back to the bits of defaultValue, so the default comes back exactly.
        // For example, 1.5 is kept as the long 0x3FF8000000000000 and read back as 1.5.
        return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToLongBits(defaultValue)));
    }

    public PrefsStore put(String key, Object data) {
        // Null data is ignored; it does not remove the key.
        if (data == null) {
            return this;
        }

        if (data instanceof Integer) {
            this.editor.putInt(key, (Integer) data);
        } else if (data instanceof Boolean) {
            this.editor.putBoolean(key, (Boolean) data);
        } else if (data instanceof Float) {
            this.editor.putFloat(key, (Float) data);
        } else if (data instanceof String) {
            this.editor.putString(key, (String) data);
        } else if (data instanceof Long) {
            this.editor.putLong(key, (Long) data);
        } else if (data instanceof Double) {
            putDouble(key, (Double) data);
        } else {
            // Any other object is saved as its JSON text and read back by get's fallback branch.
            String json = gson.toJson(data);
            this.editor.putString(key, json);
        }
        // commit writes synchronously, so put blocks the calling thread. Returning this lets calls
        // be chained.
        this.editor.commit();
        return this;
    }

    public <T> T get(String key, Class<T> clazz) {
        // Missing keys give 0, false or an empty string for these types rather than null. Asking
        // for a type other than the one stored makes SharedPreferences throw ClassCastException.
        if (clazz == Integer.class) {
            return (T) Integer.valueOf(this.prefs.getInt(key, 0));
        } else if (clazz == Boolean.class) {
            return (T) Boolean.valueOf(this.prefs.getBoolean(key, false));
        } else if (clazz == Float.class) {
            return (T) Float.valueOf(this.prefs.getFloat(key, 0));
        } else if (clazz == String.class) {
            return (T) this.prefs.getString(key, "");
        } else if (clazz == Long.class) {
            return (T) Long.valueOf(this.prefs.getLong(key, 0));
        } else if (clazz == Double.class) {
            return (T) Double.valueOf(getDouble(key, 0));
        }

        String json = this.prefs.getString(key, "");

        // For other classes, an absent or empty value gives null. Otherwise Gson rebuilds an
        // instance of clazz from the stored JSON.
        return TextUtils.isEmpty(json) ? null : gson.fromJson(json, clazz);
    }
}
