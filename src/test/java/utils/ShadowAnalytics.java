package utils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Test side only: records the names of the custom events the app logs, in order.
 */
@Implements(AnalyticsTracker.class)
public class ShadowAnalytics {

    /**
     * Static and never cleared here, so counts accumulate across tests unless a test clears the
     * list.
     */
    public static final List<String> events = new ArrayList<>();

    @Implementation
    public void logCustomEvent(String name, Map attributes) {
        synchronized (events) {
            events.add(name);
        }
    }

    public static int count(String name) {
        synchronized (events) {
            return (int) events.stream().filter(name::equals).count();
        }
    }
}
