// Stand-in for the OneSignal SDK OSNotificationOpenResult: not served as an artifact.
package com.onesignal;

public class OSNotificationOpenResult {

    public OSNotification notification;
}
