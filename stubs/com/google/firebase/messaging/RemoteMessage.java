// Stand-in for Firebase Cloud Messaging (firebase-messaging) RemoteMessage: not served as an artifact.
// A message without title and body is data-only and has no Notification.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;
    private final String from;
    private final Notification notification;

    /**
     * The real class is built from a Bundle, not these fields.
     */
    public RemoteMessage(Map<String, String> data, String from, String title, String body) {
        this.data = data;
        this.from = from;
        this.notification = title == null && body == null ? null : new Notification(title, body);
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getFrom() {
        return from;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
