/*
 * Lazily created singleton whose methods each build a CustomEvent and pass it to
 * Answers.logCustom.
 */
package utils;

import android.content.Context;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.Map;

/**
 * Sends app events to Answers as custom events; the map entries become the event's attributes.
 */
public class AnalyticsTracker {

    private static AnalyticsTracker instance = null;

    /**
     * Synchronized, so two threads calling it first cannot create two instances.
     */
    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    public void logCustomEvent(String name, Map attributes) {
        CustomEvent event = new CustomEvent(name);
        if (attributes != null) {
            // Keys and values go through String.valueOf, so null ones become the text "null". For
            // example, {id=5} gives attribute id="5", and a null map sends the event with no
            // attributes.
            for (Object key : attributes.keySet()) {
                event.putCustomAttribute(String.valueOf(key), String.valueOf(attributes.get(key)));
            }
        }
        Answers.getInstance().logCustom(event);
    }

    public void buildCustomEvent(String name, Map attributes) {
        logCustomEvent(name, attributes);
    }

    public void logLoginEvent(Context context) {
        Answers.getInstance().logCustom(new CustomEvent("Login"));
    }

    public void logSearch(String query, Object arg2, Object arg3, Object arg4) {
        Answers.getInstance().logCustom(new CustomEvent("Search").putCustomAttribute("query", query));
    }
}
