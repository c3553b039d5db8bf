package quavivo.maqraafatima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.google.android.material.textfield.TextInputEditText;

import java.lang.reflect.Field;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import org.joda.time.DateTimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import quavivo.maqraafatima.utils.PrefsUtils;

/**
 * Starts a freshly seeded stand-in backend for each test and points the app at it. Local time is
 * set to about noon, so the seed's sessions of today (some started, some to come) stay on today's
 * date at any real hour.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackendServer server;

    @Before
    public void startBackend() throws Exception {
        // The offset makes local time exactly noon. For example, at 03:00 UTC the zone is GMT+9,
        // giving 12:00. The range runs from GMT+12 at 00 UTC to GMT-11 at 23 UTC.
        int utcHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
        // Joda keeps its own default zone. It must follow the new JVM default, or dates formatted
        // by Joda and by java.time would disagree.
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(TimeZone.getDefault()));
        // Port 0 lets the system pick a free port, which is read back below.
        server = BackendServer.start(0);
        AppZone.BASE_URL = "http://127.0.0.1:" + server.port() + "/";
        // These statics outlive a test in the same JVM. Clearing them keeps one test's user or
        // exam from leaking into the next.
        AppZone.mCurrentUser = null;
        AppZone.mCurrentExam = null;
        // Drops the cached request queue, so the next request builds one afresh. setAccessible
        // lets the field be written whatever its visibility.
        Field queue = MyRequestQueue.class.getDeclaredField("mInstance");
        queue.setAccessible(true);
        queue.set(null, null);
    }

    @After
    public void stopBackend() {
        server.stop();
        // Read after the test. If no token was ever stored, nothing is checked.
        String token = PrefsUtils.getToken(RuntimeEnvironment.getApplication());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) // no screen writes the bearer token to the log
            assertFalse(item.msg, !token.isEmpty() && String.valueOf(item.msg).contains(token));
    }

    /** Runs the main looper until the condition holds, as Volley's answers arrive on it. */
    protected static void waitFor(BooleanSupplier condition) {
        // Gives up after 10 s, polling every 20 ms.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Runs what is queued on the main looper. The sleep gives Volley's own threads time to
            // post their answers there.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more pass, so work posted together with the answer runs before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app's hub connections have connected that many times in this test. */
    protected static void waitForHub(int connects) {
        // The tag "SignalR " includes its trailing space and must match exactly. Connections from
        // earlier in the test count toward the total.
        waitFor(() -> ShadowLog.getLogsForTag("SignalR ").stream().filter(l -> "Connected".equals(l.msg)).count() >= connects);
    }

    /** The next activity that the given one started, waiting for it. */
    protected static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is kept from the one call
        // that finds it.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
        if (intent == null)
            intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        // setup() takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Logs in through the login screen and opens the home screen it starts. */
    protected MainActivity login(String email, String pw) {
        LoginActivity login = open(LoginActivity.class, null);
        ((TextInputEditText) login.findViewById(R.id.emailEditText)).setText(email);
        ((TextInputEditText) login.findViewById(R.id.pwEditText)).setText(pw);
        login.findViewById(R.id.loginButton).performClick();
        Intent main = nextStarted(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertNotNull(AppZone.mCurrentUser);
        MainActivity home = open(MainActivity.class, main);
        // the home's first answer has arrived once its progress dialog is gone
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        return home;
    }

    protected static ListView waitForRows(Activity activity, int listId, int rows) {
        ListView list = activity.findViewById(listId);
        // Passes on at least that many rows. Callers that need an exact count assert it
        // themselves.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= rows);
        return list;
    }
}
