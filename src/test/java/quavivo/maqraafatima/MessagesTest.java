/*
 * Exercises messaging between a student and a teacher: composing with a recipient picked from a
 * dialog, the messages screen's sent and inbox tabs, the details screen, replies, and sends that
 * are refused. The helpers chain together: openBox opens the drawer item, selects a tab and waits
 * for an exact row count, row builds a row view from the adapter, and openRow clicks a row, checks
 * the MSG_TYPE of the MsgDetailsActivity Intent and opens it. write fills the subject and body and
 * taps send, and pickRecipient waits for the loading dialog to close before choosing. Several
 * tests log in as one user and then another, and they rely on the backend keeping messages between
 * those logins within a test.
 */
package quavivo.maqraafatima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MessagesTest extends AppTestBase {

    /**
     * The display names that rows and details show for the teacher and the student accounts.
     */
    static final String TEACHER = "أحمد المعلم", STUDENT = "فاطمة علي";

    /**
     * The activity overload looks the id up in a whole screen; the overload below looks it up in a
     * single row view.
     */
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the messages screen from the drawer and shows the given tab (0 sent, 1 inbox). */
    static ListView openBox(MainActivity main, int tab, int listId, int rows) {
        main.findViewById(R.id.drawerInboxTextView).performClick();
        // Idling commits the fragment swap, so the tab layout exists before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TabLayout tabs = main.findViewById(R.id.msgsTabLayout);
        assertEquals(tab == 0 ? "صندوق الصادر" : "صندوق الوارد", tabs.getTabAt(tab).getText().toString());
        // Tab 0 is the sent box and tab 1 the inbox. Selecting a tab must move the ViewPager to
        // the same index, which the next assertion checks.
        tabs.getTabAt(tab).select();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(tab, ((ViewPager) main.findViewById(R.id.msgsViewPager)).getCurrentItem());
        ListView list = waitForRows(main, listId, rows);
        // waitForRows stops at a count of at least rows, so an exact check follows to catch extra
        // rows.
        assertEquals(rows, list.getAdapter().getCount());
        return list;
    }

    static View row(ListView list, int i) {
        // Passing a null convertView makes the adapter build a fresh row view, independent of the
        // list's visible children.
        return list.getAdapter().getView(i, null, list);
    }

    /** Taps a row and opens the details screen it starts. */
    static MsgDetailsActivity openRow(ListView list, int i, int type) {
        // The row's position is passed as both position and id.
        list.performItemClick(row(list, i), i, i);
        // The list belongs to MainActivity, so its context is the activity whose started Intents
        // are read.
        Intent intent = nextStarted((android.app.Activity) list.getContext());
        assertEquals(MsgDetailsActivity.class.getName(), intent.getComponent().getClassName());
        // The default of -1 makes a missing extra fail. Type 1 marks a sent message and type 0 an
        // inbox message.
        assertEquals(type, intent.getIntExtra("MSG_TYPE", -1));
        MsgDetailsActivity details = open(MsgDetailsActivity.class, intent);
        // The details text is filled once the message's answer arrives, so the other fields are
        // read only after it.
        waitFor(() -> text(details, R.id.detailsTextView).length() > 0);
        return details;
    }

    static void write(ComposeMsgActivity compose, String subject, String body) {
        ((EditText) compose.findViewById(R.id.subjectEditText)).setText(subject);
        ((EditText) compose.findViewById(R.id.msgEditText)).setText(body);
        compose.findViewById(R.id.sendButton).performClick();
    }

    /** Waits for the recipients to load, then picks the first one from the list dialog. */
    static void pickRecipient(ComposeMsgActivity compose, String expected) {
        // The latest dialog at this point is the compose screen's loader for recipients. The
        // recipient is only tapped after that loader closes.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        compose.findViewById(R.id.toTextView).performClick();
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        // Each user in these tests has exactly one possible recipient, listed first in the pick
        // dialog.
        assertEquals(1, pick.getListView().getAdapter().getCount());
        assertEquals(expected, pick.getListView().getAdapter().getItem(0).toString());
        shadowOf(pick).clickOnItem(0);
        assertEquals(expected, text(compose, R.id.toTextView));
    }

    @Test
    public void sentMessageShowsInSentListAndInRecipientsInbox() {
        // LocalDate.now uses the default time zone that AppTestBase sets near noon, so the app's
        // timestamps fall on this same ISO date.
        String today = LocalDate.now().toString();
        MainActivity main = login("student1@maqraa.test", "stud123");
        main.findViewById(R.id.newMsgImageButton).performClick();
        Intent intent = nextStarted(main);
        assertEquals(ComposeMsgActivity.class.getName(), intent.getComponent().getClassName());
        ComposeMsgActivity compose = open(ComposeMsgActivity.class, intent);
        pickRecipient(compose, TEACHER);
        write(compose, "غياب", "سأغيب غدا");
        waitFor(compose::isFinishing);
        // The success toast is read after the screen finishes, when it is the latest toast.
        assertEquals("تم إرسال الرسالة", ShadowToast.getTextOfLatestToast());

        // The sender's sent box: newest first, the row names the recipient.
        ListView sent = openBox(main, 0, R.id.sentListView, 2);
        View r = row(sent, 0);
        assertEquals(TEACHER, text(r, R.id.nameTextView));
        assertEquals("غياب", text(r, R.id.subjectTextView));
        assertEquals("سأغيب غدا", text(r, R.id.summaryTextView));
        // The row's time text starts with the yyyy-MM-dd date of sending.
        assertTrue(text(r, R.id.timeTextView).startsWith(today));
        // The second row is s1's earlier message, which shows that the newest message is listed
        // first.
        assertEquals("سؤال", text(row(sent, 1), R.id.subjectTextView));
        MsgDetailsActivity details = openRow(sent, 0, 1);
        assertEquals("رسالة صادرة", text(details, R.id.titleTextView));
        assertEquals("غياب", text(details, R.id.subjectTextView));
        assertEquals("من : " + STUDENT, text(details, R.id.fromTextView));
        assertEquals("الى : " + TEACHER, text(details, R.id.toTextView));
        assertEquals("سأغيب غدا", text(details, R.id.detailsTextView));
        assertTrue(text(details, R.id.timeTextView).startsWith(today));

        // The recipient's inbox: the row names the sender; the details show the message.
        MainActivity teacher = login("teacher@maqraa.test", "teach123");
        // The teacher's inbox holds two rows: the new message and the earlier question.
        ListView inbox = openBox(teacher, 1, R.id.inboxListView, 2);
        assertEquals(STUDENT, text(row(inbox, 0), R.id.nameTextView));
        assertEquals("غياب", text(row(inbox, 0), R.id.subjectTextView));
        details = openRow(inbox, 0, 0);
        assertEquals("رسالة واردة", text(details, R.id.titleTextView));
        assertEquals("غياب", text(details, R.id.subjectTextView));
        assertEquals("من : " + STUDENT, text(details, R.id.fromTextView));
        assertEquals("سأغيب غدا", text(details, R.id.detailsTextView));
    }

    @Test
    public void replyReachesTheOriginalSender() {
        MainActivity teacher = login("teacher@maqraa.test", "teach123");
        ListView inbox = openBox(teacher, 1, R.id.inboxListView, 1);
        MsgDetailsActivity details = openRow(inbox, 0, 0);
        assertEquals("سؤال", text(details, R.id.subjectTextView));
        details.findViewById(R.id.replyButton).performClick();
        Intent intent = nextStarted(details);
        assertEquals(ComposeMsgActivity.class.getName(), intent.getComponent().getClassName());
        // The reply Intent carries the id of the message being answered, 2 here, in MSG_ID.
        assertEquals(2, intent.getIntExtra("MSG_ID", 0));
        ComposeMsgActivity compose = open(ComposeMsgActivity.class, intent);
        // A reply hides the recipient field, because the server sends it back to the sender of
        // MSG_ID.
        assertEquals(View.GONE, compose.findViewById(R.id.toTextView).getVisibility());
        write(compose, "رد: سؤال", "يبدأ الفصل في سبتمبر");
        waitFor(compose::isFinishing);

        MainActivity student = login("student1@maqraa.test", "stud123");
        // The student's inbox now has the reply on top of the message that was already there.
        ListView box = openBox(student, 1, R.id.inboxListView, 2);
        assertEquals(TEACHER, text(row(box, 0), R.id.nameTextView));
        assertEquals("رد: سؤال", text(row(box, 0), R.id.subjectTextView));
        assertEquals("يبدأ الفصل في سبتمبر", text(row(box, 0), R.id.summaryTextView));
    }

    @Test
    public void incompleteOrRefusedMessageIsNotSent() {
        MainActivity student = login("student1@maqraa.test", "stud123");
        // Opened with no extras, this is a new message rather than a reply, so it loads
        // recipients.
        ComposeMsgActivity compose = open(ComposeMsgActivity.class, null);
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());

        // A subject of spaces counts as missing, so the subject is checked after trimming.
        write(compose, "   ", "نص");
        assertEquals("أدخل عنوان الرسالة", ShadowToast.getTextOfLatestToast());
        write(compose, "عنوان", "");
        assertEquals("أدخل نص الرسالة", ShadowToast.getTextOfLatestToast());
        write(compose, "عنوان", "نص");
        assertEquals("اختر المرسل إليه", ShadowToast.getTextOfLatestToast());
        // The latest dialog is still the recipient loader, so a send that is refused on the device
        // opens no progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() == loading);
        assertFalse(compose.isFinishing());

        // A reply to a message that is not the user's: the server's refusal is toasted, the
        // screen stays.
        Intent intent = new Intent(student, ComposeMsgActivity.class).putExtra("MSG_ID", 99);
        ComposeMsgActivity reply = open(ComposeMsgActivity.class, intent);
        write(reply, "عنوان", "نص");
        // MSG_ID 99 names no message the student may answer. The server's refusal text is shown as
        // a toast.
        waitFor(() -> "الرسالة غير موجودة".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(reply.isFinishing());

        // Nothing was stored: the sent box holds only the seeded message.
        openBox(student, 0, R.id.sentListView, 1);
    }
}
