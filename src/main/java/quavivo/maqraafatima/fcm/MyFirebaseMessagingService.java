/*
 * Turns each incoming FCM message into a system notification that opens SplashActivity.
 * onMessageReceived logs the message and passes it to sendNotification. sendNotification builds a
 * one-shot PendingIntent carrying the data field "params" and posts the notification through
 * NotificationManager. On Android O and later it first creates the "default" channel and uses
 * buildNotification; on older versions it builds with NotificationCompat. The title and text come
 * from the notification payload when there is one.
 */
package quavivo.maqraafatima.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import quavivo.maqraafatima.R;
import quavivo.maqraafatima.SplashActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public static final int NOTIFICATION_ID = 1;
    private static final String TAG = "MyFCMService";
    /**
     * Channel id shared by the channel created in sendNotification and by buildNotification; the
     * two must match for the notification to show on O and later.
     */
    private static final String CHANNEL = "default";
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "FCM Message Id: " + remoteMessage.getMessageId());
        Log.d(TAG, "FCM Notification Message: " + remoteMessage.getNotification());
        Log.d(TAG, "FCM Data Message: " + remoteMessage.getData());

        sendNotification(remoteMessage);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     */

    private void sendNotification(RemoteMessage remoteMessage){
        // Truncates the millisecond clock to an int to get a per-message id, so notifications
        // posted at different moments don't replace one another.
        int id = (int)System.currentTimeMillis();
        Intent intent = new Intent(this, SplashActivity.class);
        // Null when the data payload has no "params" key, in which case the extra is stored as
        // null.
        intent.putExtra("params", remoteMessage.getData().get("params"));
        // If SplashActivity is already running in the task, CLEAR_TOP finishes the activities
        // above it instead of stacking a new copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The notification's id is the request code, so each keeps its own params, and
        // FLAG_ONE_SHOT allows the intent to fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id , intent, PendingIntent.FLAG_ONE_SHOT);

        // The default notification sound, passed to both builders.
        final Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists has no effect, so repeating this on every
            // message only matters the first time.
            NotificationChannel channel = new NotificationChannel(CHANNEL, "Primary Channel", NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
            manager.notify(id, buildNotification(remoteMessage, pendingIntent, soundUri));
        }else {
            // Data-only messages have no notification payload: getNotification() returns null, and
            // the app's name stands as the title here and in buildNotification.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(remoteMessage.getNotification() != null ? remoteMessage.getNotification().getTitle() : getString(R.string.app_name))
                    .setContentText(remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : null)
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setContentIntent(pendingIntent);
            manager.notify(id, notificationBuilder.build());
        }



    }
    /**
     * Uses the framework Notification.Builder constructor that takes a channel id, which exists
     * only from API 26; this is why sendNotification calls this method only inside the O branch.
     */
    public Notification buildNotification(RemoteMessage remoteMessage,PendingIntent pendingIntent, Uri uri) {
        Notification.Builder builder = new Notification.Builder(getApplicationContext(), CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(remoteMessage.getNotification() != null ? remoteMessage.getNotification().getTitle() : getString(R.string.app_name))
                .setContentText(remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : null)
                .setAutoCancel(true)
                .setSound(uri)
                .setContentIntent(pendingIntent);
        return builder.build();
    }

}
