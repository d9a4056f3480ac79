package com.onesignal;

import org.json.JSONObject;

/**
 * Test side only: the user opens a OneSignal push carrying additionalData.
 */
public class TestOneSignal {

    public static void open(JSONObject additionalData) {
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        result.notification.payload.additionalData = additionalData;
        // Calls the handler the app registered directly. If none is set, this throws
        // NullPointerException.
        OneSignal.notificationOpenedHandler.notificationOpened(result);
    }
}
