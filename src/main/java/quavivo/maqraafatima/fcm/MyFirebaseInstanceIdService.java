package quavivo.maqraafatima.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Subscribes this device to the shared topic each time a new token is issued.
 */
public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {
    private static final String TAG = "MyFirebaseIIDService";
    private static final String TOPIC = "fatima";

    // This method is invoked when generate instance ID (token)
    @Override
    public void onTokenRefresh() {
        // Get Instance ID token
        String token = FirebaseInstanceId.getInstance().getToken();
        // Only whether a token exists is logged, not its value
        Log.d(TAG, "FCM Token received: " + (token != null));

        // Once the token is generated, subscribe to topic with the token
        FirebaseMessaging.getInstance().subscribeToTopic(TOPIC);
    }
}
