// Stand-in for the OneSignal SDK OSNotification: not served as an artifact.
package com.onesignal;

public class OSNotification {

    public OSNotificationPayload payload;
}
