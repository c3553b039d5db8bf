/*
 * Checks which home fragment MainActivity shows for each role and status, FCM token registration,
 * every drawer item, screens left before their network answer, the teacher's halaqat list, the
 * call-notification path and the two Firebase services. The private helpers wrap the fragmentPlace
 * container: shown waits for any fragment, tap clicks a drawer item and waits for the expected
 * class, and text reads a TextView by id. Tests that log in several times call forgetLogin in
 * between, so the login screen opened by AppTestBase.login waits for the typed credentials instead
 * of reusing the previous ones. The notification tests call the services' methods directly and
 * read the results from Robolectric's NotificationManager shadow.
 */
package quavivo.maqraafatima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import quavivo.maqraafatima.fcm.MyFirebaseInstanceIdService;
import quavivo.maqraafatima.fcm.MyFirebaseMessagingService;
import quavivo.maqraafatima.fragments.AboutFragment;
import quavivo.maqraafatima.fragments.AcceptedFragment;
import quavivo.maqraafatima.fragments.HalaqaInfoFragment;
import quavivo.maqraafatima.fragments.HalaqatFragment;
import quavivo.maqraafatima.fragments.MainFragment;
import quavivo.maqraafatima.fragments.MsgsFragment;
import quavivo.maqraafatima.fragments.ProfileFragment;
import quavivo.maqraafatima.fragments.ScheduleFragment;
import quavivo.maqraafatima.fragments.TeacherMainFragment;
import quavivo.maqraafatima.utils.PrefsUtils;

/** MainActivity (home by role, FCM token, drawer, sign-out) and the two Firebase services. */
public class MainScreenTest extends AppTestBase {

    private static Fragment shown(MainActivity main) {
        // Waits until some fragment is present, then looks it up again, so the result is whatever
        // the container holds at return time.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragmentPlace) != null);
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentPlace);
    }

    /** Taps a drawer item and waits until the screen shown is of the expected class. */
    private static void tap(MainActivity main, int itemId, Class<? extends Fragment> screen) {
        main.findViewById(itemId).performClick();
        // The click only queues the fragment swap, so the test waits until the container's
        // fragment is an instance of the expected class.
        waitFor(() -> screen.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.fragmentPlace)));
    }

    private static String text(MainActivity main, int id) {
        // The id must name a TextView (or a subclass) in the activity, or the cast throws.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Forgets the stored login, as a fresh install would (else LoginActivity logs in by itself). */
    private static void forgetLogin() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Saving empty strings leaves the same empty values that a sign-out leaves, which stops
        // the next LoginActivity from logging in by itself.
        PrefsUtils.saveEmail(ctx, "");
        PrefsUtils.savePw(ctx, "");
    }

    @Test
    public void homeDependsOnRoleAndStatus() {
        MainActivity waiting = login("waiting@maqraa.test", "stud123");
        assertTrue(shown(waiting) instanceof MainFragment);
        // A user awaiting approval gets MainFragment, and its status text is filled from the
        // server answer, hence the wait.
        waitFor(() -> text(waiting, R.id.statusTextView).contains("بانتظار موافقة"));

        forgetLogin();   // s2's session starts in 2 h: the home stays on the countdown
        MainActivity accepted = login("student2@maqraa.test", "stud123");
        assertTrue(shown(accepted) instanceof AcceptedFragment);

        forgetLogin();
        MainActivity teacher = login("teacher@maqraa.test", "teach123");
        assertTrue(shown(teacher) instanceof TeacherMainFragment);
        // The teacher's home list must reach at least two rows before the test ends, showing that
        // its answer arrived.
        waitForRows(teacher, R.id.mainListView, 2);
    }

    @Test
    public void registersTheFcmTokenAfterLogin() {
        login("student2@maqraa.test", "stud123");
        String token = FirebaseInstanceId.getInstance().getToken();
        // The app sends the token that Firebase reports on the device to the server under the user
        // id s2. The upload is asynchronous, so the test polls the backend.
        waitFor(() -> token.equals(server.fcmToken("s2")));
    }

    @Test
    public void studentDrawerOpensEachScreen() {
        MainActivity main = login("student2@maqraa.test", "stud123");
        assertTrue(shown(main) instanceof AcceptedFragment);

        tap(main, R.id.drawerProfileTextView, ProfileFragment.class);
        // The profile screen counts as loaded once its name field holds s2's name. The field is
        // absent until the tab's view exists, hence the null check.
        waitFor(() -> main.findViewById(R.id.nameEditText) != null
                && ((EditText) main.findViewById(R.id.nameEditText)).getText().toString().equals("مريم حسن"));

        tap(main, R.id.drawerInboxTextView, MsgsFragment.class);
        // A row count of 0 always passes the count test, so this only waits for an adapter to be
        // attached to the list.
        waitForRows(main, R.id.inboxListView, 0);

        tap(main, R.id.drawerScheduleTextView, ScheduleFragment.class);
        waitForRows(main, R.id.schListView, 0);

        tap(main, R.id.drawerAboutTextView, AboutFragment.class);
        assertTrue(text(main, R.id.aboutTextView).length() > 0);

        tap(main, R.id.drawerHalaqatTextView, HalaqaInfoFragment.class);
        // The student's halaqa screen shows her own halaqa's name once it loads.
        waitFor(() -> text(main, R.id.nameTextView).equals("حلقة النور"));

        tap(main, R.id.drawerMainTextView, AcceptedFragment.class);
        // Returning to the home also restores the drawer_main title in titleTextView.
        assertEquals(main.getString(R.string.drawer_main), text(main, R.id.titleTextView));

        main.findViewById(R.id.drawerQuaviVoTextView).performClick();
        Intent browser = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The external item starts an ACTION_VIEW Intent with a web URI and no explicit component.
        assertTrue(browser.getData().toString().startsWith("http"));

        // the home left during its countdown, which then runs out, does not crash
        waitFor(() -> text(main, R.id.hourTextView01).length() > 0);
        tap(main, R.id.drawerAboutTextView, AboutFragment.class);
        // Advancing the looper clock by 2 h 1 min passes s2's session start, so the countdown's
        // end runs while AboutFragment is shown, and the assertion checks that the screen did not
        // change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2).plusMinutes(1));
        assertTrue(shown(main) instanceof AboutFragment);
    }

    @Test
    public void screensLeftBeforeTheirAnswerCloseTheirDialogAndIgnoreIt() {
        MainActivity main = login("student2@maqraa.test", "stud123");
        for (int item : new int[]{R.id.drawerMainTextView, R.id.drawerScheduleTextView, R.id.drawerAboutTextView}) {
            // executePendingTransactions commits each swap before the next click, so the home and
            // the mark sheet are replaced while their requests are still pending.
            main.findViewById(item).performClick(); // home and mark sheet are left while loading
            main.getSupportFragmentManager().executePendingTransactions();
        }
        // Every dialog shown so far must be closed, including the progress dialogs of the screens
        // that were left.
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d.isShowing());
        tap(main, R.id.drawerHalaqatTextView, HalaqaInfoFragment.class); // their answers come meanwhile
        waitFor(() -> text(main, R.id.nameTextView).equals("حلقة النور"));
        // Moving the clock past the countdown's end again checks that the answers and timers of
        // the left screens do not replace HalaqaInfoFragment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2).plusMinutes(1));
        assertTrue(shown(main) instanceof HalaqaInfoFragment);
    }

    @Test
    public void teacherDrawerListsHisHalaqat() {
        MainActivity main = login("teacher@maqraa.test", "teach123");
        shown(main);
        tap(main, R.id.drawerHalaqatTextView, HalaqatFragment.class);
        ListView list = waitForRows(main, R.id.halaqatListView, 2);
        // The teacher has exactly two halaqat, one row each.
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        // Clicking the first row opens HalaqaInfoFragment for that halaqa, whose name then loads.
        waitFor(() -> shown(main) instanceof HalaqaInfoFragment);
        waitFor(() -> text(main, R.id.nameTextView).equals("حلقة الفجر"));
    }

    @Test
    public void callNotificationOpensTheWaitingScreenAfterLogin() {
        Intent fromNotification = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("params", "{\"type\":\"call\",\"user_id\":\"s1\"}");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, fromNotification).setup().get();
        Intent toLogin = nextStarted(splash);
        // The splash turns the type field of the params JSON into the NOTIFY_TYPE extra on the
        // login Intent.
        assertEquals("call", toLogin.getStringExtra("NOTIFY_TYPE"));

        LoginActivity login = open(LoginActivity.class, toLogin);
        ((TextInputEditText) login.findViewById(R.id.emailEditText)).setText("student1@maqraa.test");
        ((TextInputEditText) login.findViewById(R.id.pwEditText)).setText("stud123");
        login.findViewById(R.id.loginButton).performClick();
        MainActivity main = open(MainActivity.class, nextStarted(login));

        // With NOTIFY_TYPE call, MainActivity itself starts StuWaitingActivity after login,
        // without any tap.
        Intent waiting = nextStarted(main);
        assertEquals(StuWaitingActivity.class.getName(), waiting.getComponent().getClassName());
    }

    @Test
    public void receivedMessagesAreShownAndEachOpensSplashWithItsParams() {
        // The msg payload carries a type only, while the call payload also names a user.
        String msg = "{\"type\":\"msg\"}", call = "{\"type\":\"call\",\"user_id\":\"s1\"}";
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // m1 carries a notification block with a title and body, besides the data map.
        service.onMessageReceived(new RemoteMessage("m1",
                new RemoteMessage.Notification("المقرأة", "رسالة جديدة"), Map.of("params", msg)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the next push comes later
        service.onMessageReceived(new RemoteMessage("m2", null, Map.of("params", call))); // data only
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so it is restored in finally even if the call throws, and the
        // rest of the test runs at the configured level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N); // below O
        try {
            service.onMessageReceived(new RemoteMessage("m3", null, Map.of("params", call)));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // Each of the three messages leaves its own notification, so none replaced another.
        assertEquals(3, shown.size());
        for (Notification n : shown) {
            Intent opens = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());
            // Only m1 had a notification body, so a missing EXTRA_TEXT marks a notification built
            // from a data-only call push.
            boolean isCall = n.extras.getCharSequence(Notification.EXTRA_TEXT) == null;
            // Data-only pushes get a fixed title from the app, while m1 keeps the title it was
            // sent with.
            assertEquals(isCall ? "مقرأة فاطمة" : "المقرأة", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            // Each notification's tap Intent carries its own message's params unchanged, so
            // tapping it leads to the splash flow tested in AccountTest.
            assertEquals(isCall ? call : msg, opens.getStringExtra("params"));
        }
    }

    @Test
    public void tokenRefreshSubscribesToTheSharedTopic() {
        // A token refresh subscribes the device to the "fatima" topic, which the Robolectric
        // shadow of FirebaseMessaging records.
        Robolectric.setupService(MyFirebaseInstanceIdService.class).onTokenRefresh();
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("fatima"));
    }
}
