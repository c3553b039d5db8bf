/*
 * Drives the student's side of the app under Robolectric against the local HTTP backend at
 * AppZone.BASE_URL. Each test logs in as a student through the base class, works the screens by
 * clicking views and choosing items in shadowed alert dialogs, then checks toasts, list rows and
 * the activity started next. The teacher's side acts alongside in two ways. It makes plain HTTP
 * calls with a bearer token from the token endpoint, or it opens its own SignalR hub connection,
 * so server changes land while a screen is open. A raw socket server that trickles its answer
 * checks that screens opened while the hub cannot connect do not block.
 */
package quavivo.maqraafatima;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.transport.ServerSentEventsTransport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import quavivo.maqraafatima.utils.PrefsUtils;

public class StudentRecitationTest extends AppTestBase {

    // The other party acts through plain HTTP to the stand-in server.
    private static String http(String method, String path, String token, String body) throws Exception {
        // A new connection is opened per call, so each call stands alone and shares no state with
        // the app's own requests.
        HttpURLConnection c = (HttpURLConnection) new URL(AppZone.BASE_URL + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        // Callers pass a null body for GETs and for POSTs whose parameters ride in the query
        // string, so only calls with a body switch to output mode.
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(UTF_8));
        }
        int code = c.getResponseCode();
        // A status of 400 or more has its body on the error stream, and getInputStream would throw
        // instead. Reading the body first lets the assertion show the server's message when the
        // status is not 200.
        String out = new String((code < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), UTF_8);
        assertEquals(out, 200, code);
        return out;
    }

    private static String token(String email, String pw) throws Exception {
        // The password grant is sent as a form body with the address and password appended without
        // URL encoding.
        String r = http("POST", "token", null, "grant_type=password&username=" + email + "&password=" + pw);
        return JsonParser.parseString(r).getAsJsonObject().get("access_token").getAsString();
    }

    /**
     * Fetches a fresh teacher token on every call; tests that make several teacher calls keep one
     * in a local.
     */
    private static String teacher() throws Exception {
        return token("teacher@maqraa.test", "teach123");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps a picker and chooses an item of the list it shows; returns the list's length. */
    private static int pick(View picker, int item) {
        // Clicking the picker is what builds its dialog, so the latest alert dialog is the one it
        // just showed.
        picker.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The item count is read before the click so callers can check how many choices were
        // offered, e.g. 286 for the second sura and 7 for the first.
        int n = shadowOf(d).getItems().length;
        shadowOf(d).clickOnItem(item);
        return n;
    }

    private static View row(ListView list, int i) {
        // Builds the row through the list's adapter with no view to reuse, so it exists even when
        // the list has not been laid out.
        return list.getAdapter().getView(i, null, list);
    }

    @Test
    public void homeCountsDownToTheSessionThenGroupRequestOpensConference() {
        MainActivity main = login("student2@maqraa.test", "stud123"); // h2 جماعي, session in 2 h
        View home = main.findViewById(android.R.id.content);
        // The countdown digits are filled asynchronously; until the second hour digit has text the
        // comparison below would see empty views.
        waitFor(() -> text(home, R.id.hourTextView01).length() > 0);
        // Two hour digits plus the tens digit of the minutes: a session two hours away, seen a few
        // seconds later, reads 01:59, so the check stops at "01:5" to be independent of the exact
        // second.
        assertEquals("01:5", text(home, R.id.hourTextView00) + text(home, R.id.hourTextView01) + ":"
                + text(home, R.id.minuteTextView00));

        // Advancing the main looper's clock by 2 h 1 min moves past the session start, which is
        // what swaps the countdown for the request form with its send button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2).plusMinutes(1));
        waitFor(() -> main.findViewById(R.id.sendButton) != null);
        assertEquals(View.GONE, main.findViewById(R.id.revLayout).getVisibility()); // stdLevel 1
        // Picker items are zero-based: item 113 is the 114th and last sura, and item 0 is its
        // first verse.
        pick(main.findViewById(R.id.reciFromSuraTextView), 113);
        pick(main.findViewById(R.id.reciFromAyaTextView), 0);
        pick(main.findViewById(R.id.reciToSuraTextView), 113);
        // Choosing item 5 of six verses requests up to verse 6. The group halaqa then opens the
        // conference rather than a queue.
        assertEquals(6, pick(main.findViewById(R.id.reciToAyaTextView), 5)); // الناس: 6 verses
        main.findViewById(R.id.sendButton).performClick();
        assertEquals(StusConferenceActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void attendingStudentsHomeOpensTheirQueueOrConference() {
        MainActivity single = login("student4@maqraa.test", "stud123"); // queued in h1 فردي
        // A student already queued in an individual halaqa is sent straight to the queue screen
        // from home.
        assertEquals(StuQueueActivity.class.getName(), nextStarted(single).getComponent().getClassName());
        PrefsUtils.saveEmail(RuntimeEnvironment.getApplication(), ""); // no auto-login as student4
        MainActivity group = login("student5@maqraa.test", "stud123"); // queued in h2 جماعي
        assertEquals(StusConferenceActivity.class.getName(), nextStarted(group).getComponent().getClassName());
    }

    @Test
    public void requestRefusesEmptyPickersThenPostsAndOpensQueue() throws Exception {
        MainActivity main = login("student1@maqraa.test", "stud123"); // h1 فردي, started 30 min ago
        waitFor(() -> main.findViewById(R.id.sendButton) != null);
        View send = main.findViewById(R.id.sendButton);
        assertEquals(View.VISIBLE, main.findViewById(R.id.revLayout).getVisibility()); // stdLevel 2

        // With every picker still empty, the send is refused before any request is made.
        send.performClick();
        assertEquals("أدخل بيانات الحفظ", ShadowToast.getTextOfLatestToast());
        pick(main.findViewById(R.id.reciFromSuraTextView), 1);                      // البقرة
        // Item 4 of the 286 verses is verse 5; the second sura's last item would be 285.
        assertEquals(286, pick(main.findViewById(R.id.reciFromAyaTextView), 4));   // aya 5
        pick(main.findViewById(R.id.reciToSuraTextView), 1);
        pick(main.findViewById(R.id.reciToAyaTextView), 9);
        // The recitation range is now complete but the review range, shown for this student, is
        // not, so a second toast refuses it and no screen starts.
        send.performClick();
        assertEquals("أدخل بيانات المراجعة", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        pick(main.findViewById(R.id.revFromSuraTextView), 0);
        // The first sura offers 7 verses, and item 6 below is its last.
        assertEquals(7, pick(main.findViewById(R.id.revFromAyaTextView), 0));
        pick(main.findViewById(R.id.revToSuraTextView), 0);
        pick(main.findViewById(R.id.revToAyaTextView), 6);
        send.performClick();
        assertEquals(StuQueueActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        // Reads back from the teacher's side what the server stored for this halaqa. Values are
        // compared as JSON strings: zero-based item 9 was stored as "10", and review item 6 as
        // "7".
        String exam = http("GET", "api/Teacher/std_examData?sch_id=11&stdHalqa=101", teacher(), null);
        assertTrue(exam, exam.contains("\"fsoura\":\"البقرة\"") && exam.contains("\"faya\":\"5\"")
                && exam.contains("\"toaya\":\"10\"") && exam.contains("\"toaya_rev\":\"7\""));

        send.performClick(); // a second request is refused by the server, its message toasted
        waitFor(() -> "أنت مسجل في قائمة التسميع اليوم مسبقاً".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void queueListsAddsPushedRequestAndOpensWaitingWhenCalled() throws Exception {
        MainActivity main = login("student4@maqraa.test", "stud123");
        StuQueueActivity queue = open(StuQueueActivity.class, nextStarted(main));
        // The queue first holds only this student's own request.
        ListView list = waitForRows(queue, R.id.stuListView, 1);
        // The hub must be connected before the teacher's actions below, or their pushes would not
        // reach this screen.
        waitForHub(1);
        assertEquals("خديجة سالم", text(row(list, 0), R.id.nameTextView));
        assertEquals("في الانتظار", text(row(list, 0), R.id.statusTextView));

        // Another student books over HTTP; the server's push adds her to the open list, and she is
        // shown first.
        http("POST", "api/Student/student_exam", token("student1@maqraa.test", "stud123"),
                "{\"fromSoura\":1,\"fromAya\":1,\"toSoura\":1,\"toAya\":7}");
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("فاطمة علي", text(row(list, 0), R.id.nameTextView));

        String t1 = teacher();
        // Calling a different exam only changes that row's status; the queue must not move this
        // student on.
        http("POST", "api/Teacher/call?exam_id=503&start=true", t1, null); // another student's turn
        waitFor(() -> "يسمع الآن".equals(text(row(list, 0), R.id.statusTextView)));
        assertNull(shadowOf(queue).getNextStartedActivity());
        http("POST", "api/Teacher/call?exam_id=501&start=true", t1, null);
        // Calling this student's own exam opens the waiting screen.
        assertEquals(StuWaitingActivity.class.getName(), nextStarted(queue).getComponent().getClassName());
        assertNull(shadowOf(queue).getNextStartedActivity()); // one call, one waiting screen
        // The called student, listed second here, shows the reciting status as well.
        assertEquals("يسمع الآن", text(row(list, 1), R.id.statusTextView));
    }

    @Test
    public void conferenceListsParticipantsWithTheirMicState() throws Exception {
        login("student5@maqraa.test", "stud123");
        StusConferenceActivity conf = open(StusConferenceActivity.class, null);
        ListView list = waitForRows(conf, R.id.stuListView, 1);
        assertEquals("عائشة يوسف", text(row(list, 0), R.id.nameTextView));
        ImageView mic = row(list, 0).findViewById(R.id.micImageView);
        // The grey mic icon marks an unmuted participant.
        assertEquals(R.drawable.ic_mic_grey_500_24dp, shadowOf(mic.getDrawable()).getCreatedFromResId());

        http("POST", "api/Teacher/mute?exam_id=502&mute=true", teacher(), null);
        // A refresh installs a new adapter while the row count stays at one, so the wait is on the
        // adapter's identity changing.
        Object before = list.getAdapter();
        conf.findViewById(R.id.refreshImageButton).performClick();
        waitFor(() -> list.getAdapter() != before);
        mic = row(list, 0).findViewById(R.id.micImageView);
        assertEquals(R.drawable.ic_mic_off_grey_500_24dp, shadowOf(mic.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void chatLoadsThreadAndCarriesMessagesBothWays() throws Exception {
        // The teacher joins the hub directly, with its user id in the query string and a logger
        // that drops everything.
        HubConnection t1 = new HubConnection(AppZone.BASE_URL + "signalr/hubs", "UserID=t1", true, (m, l) -> { });
        HubProxy hub = t1.createHubProxy("MaqraaHub");
        List<String> toTeacher = new CopyOnWriteArrayList<>();
        // Collects the Message field of each result the hub delivers to the teacher, so the test
        // can see what the student sent.
        hub.on("Recieve", m -> toTeacher.add(String.valueOf(((Map<?, ?>) m.get("result")).get("Message"))), HashMap.class);
        // get() blocks until the server-sent-events transport is connected, so the message sent
        // next is not lost.
        t1.start(new ServerSentEventsTransport(t1.getLogger())).get();
        say(hub, "ابدئي بالفاتحة"); // stored in the thread while the student is away

        MainActivity main = login("student5@maqraa.test", "stud123"); // queued in h2 جماعي
        StusConferenceActivity conf = open(StusConferenceActivity.class, nextStarted(main));
        waitForRows(conf, R.id.stuListView, 1);
        conf.findViewById(R.id.chatImageButton).performClick();
        Intent intent = nextStarted(conf);
        // The conference passes the student's exam and halaqa name to the chat screen through
        // intent extras.
        assertEquals("502", intent.getStringExtra("EXAM_ID"));
        assertEquals("حلقة النور", intent.getStringExtra("HALAQA"));
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        ChatActivity chat = screen.get();
        RecyclerView rv = chat.findViewById(R.id.chatRecyclerView);
        // The thread is loaded from the server with the single message stored before the student
        // arrived.
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        waitForHub(1);
        // Within this chat, messages from the teacher are bound into the sendMsgTextView bubble
        // and the student's own into recvMsgTextView.
        assertEquals("ابدئي بالفاتحة", shown(rv, 0, R.id.sendMsgTextView));

        ((TextView) chat.findViewById(R.id.msgEditText)).setText("حاضر يا أستاذ");
        chat.findViewById(R.id.sendImageButton).performClick();
        // The sent message is asserted without any wait, so it is added to the list at once rather
        // than after the hub echoes it.
        assertEquals("حاضر يا أستاذ", shown(rv, 1, R.id.recvMsgTextView));
        waitFor(() -> toTeacher.contains("حاضر يا أستاذ"));

        screen.pause().resume(); // covered without being stopped: the new connection replaces the old
        // A second hub connection is expected after the resume; the pushed message must go through
        // the new one.
        waitForHub(2);
        say(hub, "أحسنتِ");
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        assertEquals("أحسنتِ", shown(rv, 2, R.id.sendMsgTextView));
        // Gives a leftover connection real time to deliver a duplicate, then drains the main
        // looper so any such delivery would be shown. The count must still be three.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, rv.getAdapter().getItemCount()); // delivered once
        t1.disconnect();
    }

    /** A slow server: it takes every connection and answers a byte every half second, for 10 s. */
    private static ServerSocket slowServer() throws Exception {
        // Port 0 lets the system pick a free port; callers read it back with getLocalPort.
        ServerSocket slow = new ServerSocket(0);
        // The accept loop ends once the socket is closed: accept then throws, the catch swallows
        // it and the loop condition fails.
        new Thread(() -> {
            while (!slow.isClosed()) {
                try {
                    Socket s = slow.accept();
                    new Thread(() -> {
                        try (OutputStream out = s.getOutputStream()) {
                            // Only a partial status line is ever sent, one byte per half second
                            // for at most 20 bytes (20 × 500 ms = 10 s), so a client waiting for a
                            // full response stays blocked unless the socket closes first.
                            out.write("HTTP/1.1 ".getBytes(UTF_8));
                            for (int i = 0; i < 20 && !slow.isClosed(); i++, Thread.sleep(500))
                                out.write('2');
                        } catch (Exception gone) { }
                    }).start();
                } catch (Exception closed) { }
            }
        }).start();
        return slow;
    }

    @Test
    public void aSlowHubHoldsNoScreenAndTheChatSendsNothingWithoutIt() throws Exception {
        // The queue intent is taken while BASE_URL still points at the real backend, since login
        // needs it.
        Intent queue = nextStarted(login("student4@maqraa.test", "stud123"));
        Intent chatIntent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("EXAM_ID", "501").putExtra("TO_USER_ID", "t1");
        ChatActivity chat;
        try (ServerSocket slow = slowServer()) {
            // From here every new connection the app makes goes to the slow server, including the
            // hub connections of both screens.
            AppZone.BASE_URL = "http://127.0.0.1:" + slow.getLocalPort() + "/";
            long start = System.currentTimeMillis();
            open(StuQueueActivity.class, queue);
            chat = open(ChatActivity.class, chatIntent);
            // Ten seconds is as long as the slow server keeps a connection open, so opening both
            // screens faster shows neither blocked waiting for the hub.
            assertTrue(System.currentTimeMillis() - start < 10_000); // neither waited for the hub
        }
        // Closing the slow server fails the pending hub connection, and the chat reports it with a
        // toast.
        waitFor(() -> "تعذر الاتصال بالمحادثة".equals(ShadowToast.getTextOfLatestToast()));
        ((TextView) chat.findViewById(R.id.msgEditText)).setText("السلام عليكم");
        chat.findViewById(R.id.sendImageButton).performClick();
        // With no hub connection the send adds nothing to the thread.
        assertEquals(0, ((RecyclerView) chat.findViewById(R.id.chatRecyclerView)).getAdapter().getItemCount());
    }

    private static void say(HubProxy teacher, String text) throws Exception {
        // The payload names the exam, sender, recipient and text the hub forwards. get() waits for
        // the server to finish the invocation, so the message is stored or delivered before the
        // test goes on.
        teacher.invoke("Recieve", Map.of("exam_id", "502", "FromUserID", "t1", "ToUserID", "s5", "Message", text)).get();
    }

    /** The text of row i in the given bubble, which must be the one shown. */
    private static String shown(RecyclerView rv, int i, int textId) {
        // Each row is bound into a fresh holder of view type 0. The layout carries both bubbles,
        // and binding shows only the one that fits the sender.
        RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, 0);
        rv.getAdapter().bindViewHolder(h, i);
        // Walks from the text view up to the row's root, not including the root, so a bubble
        // hidden at any level fails the check.
        for (View v = h.itemView.findViewById(textId); v != h.itemView; v = (View) v.getParent())
            assertEquals(View.VISIBLE, v.getVisibility());
        return text(h.itemView, textId);
    }

    @Test
    public void markSheetShowsTheMarksAndACardExpandsOnTap() {
        MainActivity main = login("student1@maqraa.test", "stud123");
        // The drawer entry swaps in the mark sheet fragment, whose list does not exist until its
        // transaction runs.
        main.findViewById(R.id.drawerScheduleTextView).performClick();
        waitFor(() -> main.findViewById(R.id.schListView) != null);
        ListView list = waitForRows(main, R.id.schListView, 2);
        // The first row is a recited session and the second an absence.
        View present = row(list, 0), absent = row(list, 1);
        assertEquals("درجة الحفظ : 9.5", text(present, R.id.statusTextView));
        assertEquals("درجة المراجعة : 8.0", text(present, R.id.revMarkTextView));
        assertEquals("الفاتحة 1", text(present, R.id.fromTextView));
        View details = present.findViewById(R.id.detailsLayout);
        assertEquals(View.GONE, details.getVisibility());
        // Each tap on the card toggles the details between gone and visible.
        present.findViewById(R.id.cardView).performClick();
        assertEquals(View.VISIBLE, details.getVisibility());
        present.findViewById(R.id.cardView).performClick();
        assertEquals(View.GONE, details.getVisibility());

        assertEquals("غائب", text(absent, R.id.statusTextView));
        absent.findViewById(R.id.cardView).performClick(); // an absence has nothing to expand
        assertEquals(View.GONE, absent.findViewById(R.id.detailsLayout).getVisibility());
    }

    @Test
    public void requestAnsweredAfterTheScreenIsLeftOpensNothing() throws Exception {
        MainActivity main = login("student1@maqraa.test", "stud123");
        waitFor(() -> main.findViewById(R.id.sendButton) != null);
        // Item 0 in all eight pickers requests the first verse of the first sura, for both
        // recitation and review.
        for (int id : new int[]{R.id.reciFromSuraTextView, R.id.reciFromAyaTextView, R.id.reciToSuraTextView,
                R.id.reciToAyaTextView, R.id.revFromSuraTextView, R.id.revFromAyaTextView,
                R.id.revToSuraTextView, R.id.revToAyaTextView})
            pick(main.findViewById(id), 0);
        main.findViewById(R.id.sendButton).performClick();
        String t1 = teacher();
        // The server books the request over the network, but the app's answer is handled only when
        // the main looper runs, and nothing has idled it yet. Polling the teacher's view of the
        // exam list for up to 10 s shows the booking happened first.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!http("GET", "api/Student/allExamStudents?id=1", t1, null).contains("فاطمة علي")) {
            assertTrue("timed out", System.currentTimeMillis() < deadline); // booked; the answer
            Thread.sleep(20);                                               // waits for the main looper
        }
        // Leaving for the about and halaqat screens, with their transactions executed at once,
        // removes the request form before its answer is handled.
        for (int item : new int[]{R.id.drawerAboutTextView, R.id.drawerHalaqatTextView}) {
            main.findViewById(item).performClick();
            main.getSupportFragmentManager().executePendingTransactions();
        }
        View info = main.findViewById(android.R.id.content);
        waitFor(() -> text(info, R.id.nameTextView).equals("حلقة الفجر")); // the answer comes meanwhile
        // The late answer must not start the queue screen from a screen that is gone.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
