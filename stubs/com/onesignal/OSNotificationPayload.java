// Stand-in for the OneSignal SDK OSNotificationPayload: not served as an artifact.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {

    public JSONObject additionalData;
}
