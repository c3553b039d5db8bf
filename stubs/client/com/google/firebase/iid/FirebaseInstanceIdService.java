// Stand-in for Firebase Instance ID (FirebaseInstanceIdService is not served by any registry and
// the push service can't be reached): a Service whose onTokenRefresh() the app overrides.
// Nothing calls onTokenRefresh by itself; a test calls it.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
