// Stand-in for Firebase Cloud Messaging (the versions the app uses are not served by any
// registry and the push service can't be reached): subscribeToTopic only records the topic.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        // Takes any name here; Firebase throws IllegalArgumentException for a topic name outside
        // its allowed pattern.
        topics.add(topic);
    }

    /** The topics subscribed so far, in order (for tests). */
    public Set<String> getTopics() {
        return Collections.unmodifiableSet(topics);
    }
}
