/*
 * Exercises the teacher's screens: the home list of halaqat with their countdowns, the queue or
 * conference rows a halaqa tap lists, the recitation screen with call, mute and marking, and the
 * halaqat, student details and schedule screens. Rows are found by the text of their nameTextView,
 * polling with the base's waitFor until the adapter holds it, and are built straight from the
 * adapter. Results on the student's side are checked either by logging in as a student after
 * clearing the saved email or over HTTP with a student's or the teacher's token. This file's http
 * returns parsed JSON and turns any failure into a RuntimeException rather than asserting on the
 * status.
 */
package quavivo.maqraafatima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import quavivo.maqraafatima.utils.PrefsUtils;

/** The teacher's home, queue, recitation room and halaqat screens against the stand-in backend. */
public class TeacherTest extends AppTestBase {
    /** The app reads the clock through joda: keep its zone the one the base sets for this test. */
    /** The position of the row whose nameTextView shows the given text, once the list holds it. */
    static int indexOf(ListView list, String name) {
        // A one-element array lets the lambda record the index. The loop stops at the first match,
        // so with duplicate names the earliest row wins.
        int[] found = {-1};
        waitFor(() -> {
            for (int i = 0; found[0] < 0 && i < list.getAdapter().getCount(); i++)
                if (name.equals(text(row(list, i), R.id.nameTextView)))
                    found[0] = i;
            return found[0] >= 0;
        });
        return found[0];
    }

    /** A row as the list's own adapter makes it (a layout may leave a list no height). */
    static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    static View row(ListView list, String name) {
        // Goes through indexOf, so it waits until the named row exists rather than failing on a
        // list still loading.
        return row(list, indexOf(list, name));
    }

    static void tap(ListView list, String name) {
        int i = indexOf(list, name);
        // The row, position and an id of 0 are passed so the list's own item click listener runs
        // as for a real tap.
        list.performItemClick(row(list, i), i, 0);
    }

    /** A list of a fragment just put in place, once it holds that many rows. */
    static ListView list(MainActivity main, int id, int rows) {
        // The fragment's view is put in place asynchronously, and the row wait needs the list view
        // to exist.
        waitFor(() -> main.findViewById(id) != null);
        return waitForRows(main, id, rows);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Teacher's home → tap halaqa h1 → tap the student's name → the recitation screen, loaded. */
    TeacherReciActivity openReci(String student) {
        MainActivity main = login("teacher@maqraa.test", "teach123");
        // The home list holds two halaqat; tapping one replaces its rows with that halaqa's
        // students.
        ListView list = waitForRows(main, R.id.mainListView, 2);
        tap(list, "حلقة الفجر");
        row(list, student).findViewById(R.id.nameTextView).performClick();
        TeacherReciActivity reci = open(TeacherReciActivity.class, nextStarted(main));
        // ExamID stays 0 until the screen's data has arrived, so callers may use it once this
        // returns.
        waitFor(() -> reci.ExamID != 0);
        return reci;
    }

    MainActivity loginAsStudent(String email) {
        PrefsUtils.saveEmail(RuntimeEnvironment.getApplication(), ""); // no auto-login as the teacher
        return login(email, "stud123");
    }

    /** The other party's HTTP call to the stand-in: GET, or POST of a JSON body (a form without token). */
    static JSONObject http(String path, String token, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(AppZone.BASE_URL + path).openConnection();
            if (token != null) {
                c.setRequestProperty("Authorization", "Bearer " + token);
                // A JSON content type is set only with a token: the token endpoint is posted
                // without one and takes a form body.
                c.setRequestProperty("Content-Type", "application/json");
            }
            if (body != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Error bodies are JSON too, so a refusal still comes back parsed for the caller to
            // inspect.
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String token(String email, String pw) {
        // optString does not throw when the field is absent, so a failed login surfaces at the
        // next call rather than here.
        return http("token", null, "grant_type=password&username=" + email + "&password=" + pw).optString("access_token");
    }

    @Test
    public void homeShowsCountdownOrTimeHasComeAndTapListsQueue() {
        MainActivity main = login("teacher@maqraa.test", "teach123");
        ListView list = waitForRows(main, R.id.mainListView, 2);
        View h1 = row(list, "حلقة الفجر"), h2 = row(list, "حلقة النور");
        // The second halaqa's session is under two hours away, so its countdown settles on 01
        // hours.
        waitFor(() -> text(h2, R.id.hourTextView).equals("01"));
        assertEquals("لقد حان موعد التسميع", text(h1, R.id.statusTextView));
        assertEquals("", text(h2, R.id.statusTextView));
        // Minutes read 59 or 58 depending on how many seconds passed before the row was built.
        assertTrue(text(h2, R.id.minuteTextView).matches("5[89]"));

        tap(list, "حلقة الفجر");
        row(list, "خديجة سالم");
        // After the tap the same list shows the first halaqa's queue, which holds one student.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void aReusedHomeRowShowsOnlyTheHalaqaItIsBoundTo() {
        MainActivity main = login("teacher@maqraa.test", "teach123");
        ListView list = waitForRows(main, R.id.mainListView, 2);
        int h1 = indexOf(list, "حلقة الفجر"), h2 = indexOf(list, "حلقة النور");
        // One row view is kept and rebound, as a ListView does while scrolling.
        View v = row(list, h2);
        waitFor(() -> text(v, R.id.hourTextView).equals("01"));
        // Rebinding passes the old row as the view to reuse, so any countdown still tied to the
        // second halaqa would keep writing into it.
        list.getAdapter().getView(h1, v, list); // scrolled: h2's row now shows h1, under way
        // Three seconds of looper time let such a leftover tick run; the row must still show the
        // first halaqa's state, with hours 00.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("لقد حان موعد التسميع", text(v, R.id.statusTextView));
        assertEquals("00", text(v, R.id.hourTextView));

        // five hours on (joda reads the real clock, so the zone moves it) both sessions have ended
        int hours = TimeZone.getDefault().getRawOffset() / 3600_000 + 5;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", hours)));
        // joda keeps its own default zone, so it is set from the new JVM default separately.
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(TimeZone.getDefault()));
        list.getAdapter().getView(h2, v, list);
        assertEquals("", text(v, R.id.statusTextView));
    }

    @Test
    public void recitationLoadsTheRangeTheStudentRequested() {
        // The student books a recitation of the second sura, verses 1 to 5, with a review of the
        // first sura, verses 1 to 7, before the teacher opens her.
        http("api/Student/student_exam", token("student1@maqraa.test", "stud123"),
                "{\"fromSoura\":2,\"fromAya\":1,\"toSoura\":2,\"toAya\":5,"
                        + "\"fromSouraRev\":1,\"fromAyaRev\":1,\"toSouraRev\":1,\"toAyaRev\":7}");
        TeacherReciActivity reci = openReci("فاطمة علي");
        View v = reci.findViewById(R.id.fragmentPlace);
        assertEquals("البقرة", text(v, R.id.reciFromSuraTextView));
        assertEquals("5", text(v, R.id.reciToAyaTextView));
        // The review block is shown because this request carries a review range.
        assertEquals(View.VISIBLE, v.findViewById(R.id.revLayout).getVisibility());
        assertEquals("الفاتحة", text(v, R.id.revFromSuraTextView));
        assertEquals("7", text(v, R.id.revToAyaTextView));
    }

    @Test
    public void recitationRotatedBeforeItsDataArrivesLoadsItAgain() {
        MainActivity main = login("teacher@maqraa.test", "teach123");
        ListView list = waitForRows(main, R.id.mainListView, 2);
        tap(list, "حلقة الفجر");
        row(list, "خديجة سالم").findViewById(R.id.nameTextView).performClick();
        ActivityController<TeacherReciActivity> c = Robolectric.buildActivity(TeacherReciActivity.class, nextStarted(main)).setup();
        // Recreating right after setup discards the first instance before its request returns; the
        // new one must load the exam itself.
        c.recreate(); // the first screen's answer comes after it is gone
        waitFor(() -> c.get().ExamID == 501);
        // Calling works on the recreated screen, so its ExamID came from its own load.
        c.get().fabCall.performClick();
        waitFor(() -> "يسمع الآن".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void callSetsTheStudentRecitingInHerQueue() {
        TeacherReciActivity reci = openReci("خديجة سالم");
        // This student's request has no review range, and she is still waiting, so the call button
        // shows.
        assertEquals(View.GONE, reci.findViewById(R.id.revLayout).getVisibility());
        assertEquals(View.VISIBLE, reci.fabCall.getVisibility());
        reci.fabCall.performClick();
        waitFor(() -> "يسمع الآن".equals(ShadowToast.getTextOfLatestToast()));

        StuQueueActivity queue = open(StuQueueActivity.class, nextStarted(loginAsStudent("student4@maqraa.test")));
        ListView list = waitForRows(queue, R.id.stuListView, 1);
        assertEquals("يسمع الآن", text(row(list, "خديجة سالم"), R.id.statusTextView));
        // Her queue opens the waiting screen because she has been called.
        assertEquals(StuWaitingActivity.class.getName(), nextStarted(queue).getComponent().getClassName());
    }

    @Test
    public void savingMarksAsksFirstAndRecordsThemOnTheStudentsSheet() {
        TeacherReciActivity reci = openReci("خديجة سالم");
        // With no mark entered, only a toast follows; no confirmation dialog is shown.
        reci.findViewById(R.id.sendButton).performClick();
        assertEquals("يجب رصد العلامة", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // only the dismissed loading one
        ((EditText) reci.findViewById(R.id.reciMarkEditText)).setText("."); // the decimal keypad's point alone
        reci.findViewById(R.id.sendButton).performClick();
        assertEquals("العلامة غير صحيحة", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        ((EditText) reci.findViewById(R.id.reciMarkEditText)).setText("8.5");
        reci.findViewById(R.id.sendButton).performClick();
        // A valid mark first asks for confirmation; only the positive button saves it.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("نعم", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(reci::isFinishing);
        // Saving a mark hides the call button and closes the screen.
        assertEquals(View.GONE, reci.fabCall.getVisibility());

        MainActivity main = loginAsStudent("student4@maqraa.test");
        waitFor(() -> "تم التسميع اليوم، بارك الله فيك".equals(text(main.findViewById(android.R.id.content), R.id.statusTextView)));
        main.findViewById(R.id.drawerScheduleTextView).performClick();
        ListView sheet = list(main, R.id.schListView, 2);
        // The newest mark is listed first, above an earlier 10.0.
        assertEquals("درجة الحفظ : 8.5", text(row(sheet, 0), R.id.statusTextView));
        assertEquals("درجة الحفظ : 10.0", text(row(sheet, 1), R.id.statusTextView));
    }

    @Test
    public void muteFlipsTheParticipantsMic() {
        MainActivity main = login("teacher@maqraa.test", "teach123");
        ListView list = waitForRows(main, R.id.mainListView, 2);
        tap(list, "حلقة النور");
        ImageButton mic = row(list, "عائشة يوسف").findViewById(R.id.micImageButton);
        String s5 = token("student5@maqraa.test", "stud123");
        // Each pass taps the same button, muting and then unmuting, and waits until the server's
        // record matches before checking the icon.
        for (boolean mute : new boolean[]{true, false}) {
            mic.performClick();
            waitFor(() -> http("api/Student/allExamStudents?id=202", s5, null).optJSONArray("result")
                    .optJSONObject(0).optBoolean("mice_mute") == mute);
            // The row is rebuilt from the adapter so the icon reflects the state it now binds.
            ImageButton shown = row(list, "عائشة يوسف").findViewById(R.id.micImageButton);
            assertEquals(mute ? R.drawable.ic_mic_off_grey_500_24dp : R.drawable.ic_mic_grey_500_24dp,
                    shadowOf(shown.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void conferenceRowOpensRecitationWithoutCallAndTheExamsChat() {
        MainActivity main = login("teacher@maqraa.test", "teach123");
        ListView list = waitForRows(main, R.id.mainListView, 2);
        tap(list, "حلقة النور");
        View s5 = row(list, "عائشة يوسف");
        s5.findViewById(R.id.chatImageButton).performClick();
        Intent chat = nextStarted(main);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("502", chat.getStringExtra("EXAM_ID"));
        // The chat is opened to the student's exam, addressed to her user id.
        assertEquals("s5", chat.getStringExtra("TO_USER_ID"));

        s5.findViewById(R.id.nameTextView).performClick();
        TeacherReciActivity reci = open(TeacherReciActivity.class, nextStarted(main));
        waitFor(() -> reci.ExamID == 502);
        assertEquals("الناس", text(reci.findViewById(R.id.fragmentPlace), R.id.reciFromSuraTextView));
        // A conference participant is opened without the call button, unlike a queued one.
        assertEquals(View.GONE, reci.fabCall.getVisibility());
    }

    @Test
    public void callingAStudentAlreadyMarkedIsRefused() {
        // The mark is set over HTTP before the screen opens, so the call that follows is refused
        // by the server.
        http("api/Teacher/set_mark", token("teacher@maqraa.test", "teach123"), "{\"exam_id\":501,\"mark\":9}");
        TeacherReciActivity reci = openReci("خديجة سالم");
        reci.fabCall.performClick();
        waitFor(() -> "تم تسميع هذا الطالب".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void halaqatOpenHalaqaInfoThenStudentDetailsAndSchedule() throws Exception {
        MainActivity main = login("teacher@maqraa.test", "teach123");
        waitForRows(main, R.id.mainListView, 2); // its answer would crash the fragment once replaced
        main.findViewById(R.id.drawerHalaqatTextView).performClick();
        ListView halaqat = list(main, R.id.halaqatListView, 2);
        tap(halaqat, "حلقة الفجر");
        ListView stus = list(main, R.id.stuListView, 2);
        // The student list sits inside the halaqa info layout, so its parent holds the name and
        // type views.
        View info = (View) stus.getParent();
        assertEquals("حلقة الفجر", text(info, R.id.nameTextView));
        assertEquals("فردي", text(info, R.id.typeTextView));
        assertEquals(2, stus.getAdapter().getCount()); // s1 and s4; s3 is not accepted yet

        View s4 = row(stus, "خديجة سالم");
        s4.findViewById(R.id.detailsTextView).performClick();
        StuDetailsActivity details = open(StuDetailsActivity.class, nextStarted(main));
        View d = details.findViewById(android.R.id.content);
        waitFor(() -> text(d, R.id.nameTextView).equals("خديجة سالم"));
        assertEquals("student4@maqraa.test", text(d, R.id.emailTextView));
        assertEquals("0500000004", text(d, R.id.phoneTextView));
        assertEquals("مقبول", text(d, R.id.statusTextView));

        s4.findViewById(R.id.scheduleTextView).performClick();
        Intent sheetIntent = nextStarted(main);
        StuScheduleActivity schedule = open(StuScheduleActivity.class, sheetIntent);
        ListView sheet = waitForRows(schedule, R.id.schListView, 1);
        assertEquals("درجة الحفظ : 10.0", text(row(sheet, 0), R.id.statusTextView));

        // This socket accepts connections but never answers, so the schedule screen's request
        // stays pending while the screen is torn down.
        try (ServerSocket silent = new ServerSocket(0)) { // left before its answer: the dialog goes too
            AppZone.BASE_URL = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            Robolectric.buildActivity(StuScheduleActivity.class, sheetIntent).setup().pause().stop().destroy();
            // Destroying the screen must also close its loading dialog.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }
}
