// Stand-in for Firebase Cloud Messaging (the versions the app uses are not served by any
// registry and the push service can't be reached): a received message, built by whoever
// delivers it (a test).
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final String messageId;
    private final Notification notification;
    private final Map<String, String> data;

    /** notification is null for a data-only message. */
    public RemoteMessage(String messageId, Notification notification, Map<String, String> data) {
        this.messageId = messageId;
        this.notification = notification;
        this.data = data;
    }

    public String getMessageId() {
        return messageId;
    }

    public Notification getNotification() {
        return notification;
    }

    public Map<String, String> getData() {
        // May be null here; Firebase's getData gives an empty map instead.
        return data;
    }

    public static class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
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
