// Stand-in for Firebase Cloud Messaging (the versions the app uses are not served by any
// registry and the push service can't be reached): a Service whose onMessageReceived the app
// overrides. Nothing delivers messages by itself; a test builds a RemoteMessage and calls it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
