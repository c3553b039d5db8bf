/*
 * Drives the account flows end to end through Robolectric activities against the local
 * BackendServer that AppTestBase starts for each test. The flows covered are the splash-to-login
 * hand-off of notification params, login success and failure, auto-login from stored credentials,
 * registration, forgotten password, profile editing, password change and sign-out. Each test opens
 * an activity with open, clicks its views, catches the Intent it launched with nextStarted and
 * opens that Intent in turn, so every screen is built from the previous one's Intent. Volley
 * answers arrive on the main looper, so each check of server-driven state goes through waitFor,
 * which idles the looper until the condition holds or ten seconds pass. Credentials move between
 * screens only through PrefsUtils storage on the application context.
 */
package quavivo.maqraafatima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import quavivo.maqraafatima.fragments.AboutFragment;
import quavivo.maqraafatima.fragments.AcceptedFragment;
import quavivo.maqraafatima.fragments.MainFragment;
import quavivo.maqraafatima.fragments.ProfileFragment;
import quavivo.maqraafatima.fragments.ProfileInfoFragment;
import quavivo.maqraafatima.fragments.ProfilePasswordFragment;
import quavivo.maqraafatima.fragments.TeacherMainFragment;
import quavivo.maqraafatima.utils.PrefsUtils;

public class AccountTest extends AppTestBase {
    /**
     * The Robolectric application context is the same one that PrefsUtils reads in AppTestBase's
     * teardown, so the email, password and token checked here are the values the screens wrote.
     */
    final Context ctx = RuntimeEnvironment.getApplication();

    // Student logins that reach the home screen use s2: s1's session has begun, so her home moves
    // on to the recitation room by itself.
    static Fragment home(MainActivity main) {
        // Returns whatever fragment is in the main activity's fragmentPlace container, or null
        // before any transaction has put one there, so callers poll it through waitFor instead of
        // reading it once.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentPlace);
    }

    static <T extends Fragment> T waitForHome(MainActivity main, Class<T> cls) {
        // If the container holds a fragment of another class, for example a student's home while a
        // profile screen is expected, this keeps polling until waitFor's timeout assertion fails.
        waitFor(() -> cls.isInstance(home(main)));
        return cls.cast(home(main));
    }

    /**
     * The cast to EditText covers TextInputEditText, which extends it. An id absent from root
     * gives null and a NullPointerException here.
     */
    static void type(View root, int id, String text) { // EditText or TextInputEditText
        ((EditText) root.findViewById(id)).setText(text);
    }

    static void waitForToast(String text) {
        // Only the latest toast is compared, so a matching toast followed by a different one does
        // not satisfy the wait. Calling equals on the expected text copes with a null toast text
        // before any toast appears.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The view of the profile pager's tab of the given class, once it is created. */
    static View profileTab(ProfileFragment profile, Class<? extends Fragment> cls) {
        // A one-element array lets the lambda store its result, because a captured local must be
        // effectively final.
        View[] tab = new View[1];
        waitFor(() -> {
            // The pager creates its tab fragments lazily, so the child fragments are rescanned on
            // every poll. Tabs whose view is not yet created are skipped by the getView check.
            for (Fragment f : profile.getChildFragmentManager().getFragments())
                if (cls.isInstance(f) && f.getView() != null) tab[0] = f.getView();
            return tab[0] != null;
        });
        return tab[0];
    }

    @Test
    public void launchPassesNotificationParamsThroughLogin() {
        // The "params" extra holds a JSON text with type msg and user_id s1, shaped like the
        // payload a notification tap delivers to the splash screen.
        Intent launch = new Intent(ctx, SplashActivity.class).putExtra("params", "{\"type\":\"msg\",\"user_id\":\"s1\"}");
        SplashActivity splash = open(SplashActivity.class, launch);
        Intent toLogin = nextStarted(splash);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        // The splash forwards to login at once and finishes, so the back stack does not return to
        // it.
        assertTrue(splash.isFinishing());

        LoginActivity login = open(LoginActivity.class, toLogin);
        type(login.getWindow().getDecorView(), R.id.emailEditText, "student1@maqraa.test");
        type(login.getWindow().getDecorView(), R.id.pwEditText, "stud123");
        login.findViewById(R.id.loginButton).performClick();
        Intent toMain = nextStarted(login);
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        // The login decodes the params JSON and passes its fields on to MainActivity as separate
        // NOTIFY_TYPE and NOTIFY_USER_ID extras.
        assertEquals("msg", toMain.getStringExtra("NOTIFY_TYPE"));
        assertEquals("s1", toMain.getStringExtra("NOTIFY_USER_ID"));
    }

    @Test
    public void loginOpensHomeAndStoresCredentials() {
        MainActivity teacher = login("teacher@maqraa.test", "teach123");
        waitForHome(teacher, TeacherMainFragment.class);
        assertEquals("teacher@maqraa.test", PrefsUtils.getEmail(ctx));
        assertEquals("teach123", PrefsUtils.getPw(ctx));
        // A non-empty token shows that the server's login answer was stored along with the typed
        // credentials.
        assertFalse(PrefsUtils.getToken(ctx).isEmpty());
    }

    @Test
    public void badCredentialsToastTheServersError() {
        LoginActivity login = open(LoginActivity.class, null);
        type(login.getWindow().getDecorView(), R.id.emailEditText, "student1@maqraa.test");
        type(login.getWindow().getDecorView(), R.id.pwEditText, "wrong");
        login.findViewById(R.id.loginButton).performClick();
        waitForToast("البريد الإلكتروني أو كلمة المرور غير صحيحة");
        // A failed login starts no activity, keeps the login screen open and stores nothing. An
        // unset PrefsUtils value reads back as an empty string.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertEquals("", PrefsUtils.getEmail(ctx));
        assertEquals("", PrefsUtils.getToken(ctx));
    }

    @Test
    public void storedCredentialsLogInAtOnce() {
        // With an email and password saved before the login screen opens, its setup logs in
        // without any click. nextStarted then only has to wait for the resulting Intent.
        PrefsUtils.saveEmail(ctx, "teacher@maqraa.test");
        PrefsUtils.savePw(ctx, "teach123");
        LoginActivity login = open(LoginActivity.class, null);
        Intent toMain = nextStarted(login);
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        // t1 is the id the backend returns for the teacher's account.
        assertEquals("t1", AppZone.mCurrentUser.getUser_id());
        assertTrue(login.isFinishing());
    }

    @Test
    public void registeredStudentLogsInAndWaitsForAcceptance() {
        LoginActivity login = open(LoginActivity.class, null);
        login.findViewById(R.id.registerButton).performClick();
        Intent toRegister = nextStarted(login);
        assertEquals(RegisterActivity.class.getName(), toRegister.getComponent().getClassName());

        RegisterActivity reg = open(RegisterActivity.class, toRegister);
        View root = reg.getWindow().getDecorView();
        type(root, R.id.emailEditText, "new@maqraa.test");
        type(root, R.id.pwEditText, "secret1");
        type(root, R.id.phoneEditText, "0511111111");
        ((RadioButton) reg.findViewById(R.id.femaleRadioButton)).setChecked(true);
        // The first Next is pressed with the name field still empty. It must be refused with a
        // toast, and the second step's fragment must not be placed in regFragmentPlace.
        reg.findViewById(R.id.nextButton).performClick();
        waitForToast("أدخل الاسم الكامل");
        assertNull(reg.getSupportFragmentManager().findFragmentById(R.id.regFragmentPlace));

        type(root, R.id.nameEditText, "سارة أحمد");
        reg.findViewById(R.id.nextButton).performClick();
        // Once a name is given, Next places the second step's fragment in regFragmentPlace, and
        // its view is only read after that.
        waitFor(() -> reg.getSupportFragmentManager().findFragmentById(R.id.regFragmentPlace) != null);
        View step2 = reg.getSupportFragmentManager().findFragmentById(R.id.regFragmentPlace).getView();
        TextView tvTName = step2.findViewById(R.id.tnameTextView);
        // Waiting for tnameTextView to be filled from the server answer makes sure the step's data
        // has loaded before a level is picked.
        waitFor(() -> "الفصل الأول".equals(tvTName.getText().toString()));

        step2.findViewById(R.id.levelTextView).performClick();
        AlertDialog levels = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing the first level in the dialog fills halaqatLayout with one row per matching
        // halaqa.
        shadowOf(levels).clickOnItem(0);
        LinearLayout halaqat = step2.findViewById(R.id.halaqatLayout);
        waitFor(() -> halaqat.getChildCount() == 2); // h1 and h2: level 1, female
        RadioButton fajr = halaqat.getChildAt(0).findViewById(R.id.hnameRadioButton);
        assertEquals("حلقة الفجر", fajr.getText().toString());
        fajr.performClick();
        step2.findViewById(R.id.nextButton).performClick();
        // A successful registration finishes the activity. The success toast is read only after
        // that, because it is the latest toast by then.
        waitFor(reg::isFinishing);
        assertEquals("تم التسجيل بنجاح، بانتظار قبول طلبك", ShadowToast.getTextOfLatestToast());

        MainActivity main = login("new@maqraa.test", "secret1");
        // A newly registered account reports user_status "8", and its home is MainFragment with
        // the status text about awaiting approval.
        assertEquals("8", AppZone.mCurrentUser.getUser_status());
        TextView status = waitForHome(main, MainFragment.class).getView().findViewById(R.id.statusTextView);
        waitFor(() -> "تم استلام طلب تسجيلك، وهو بانتظار موافقة الإدارة".equals(status.getText().toString()));
    }

    @Test
    public void forgotPasswordSendsForKnownEmailsOnly() {
        LoginActivity login = open(LoginActivity.class, null);
        login.findViewById(R.id.forgetTextView).performClick();
        Intent toForget = nextStarted(login);
        assertEquals(ForgetPasswordActivity.class.getName(), toForget.getComponent().getClassName());

        ForgetPasswordActivity forget = open(ForgetPasswordActivity.class, toForget);
        forget.findViewById(R.id.sendButton).performClick();
        // An empty email field is refused with a toast.
        waitForToast("أدخل البريد الإلكتروني");
        type(forget.getWindow().getDecorView(), R.id.emailEditText, "nobody@maqraa.test");
        forget.findViewById(R.id.sendButton).performClick();
        waitForToast("البريد الإلكتروني غير مسجل");
        // The server rejects an unknown email, and the screen stays open so the user can correct
        // the address.
        assertFalse(forget.isFinishing());

        type(forget.getWindow().getDecorView(), R.id.emailEditText, "student1@maqraa.test");
        forget.findViewById(R.id.sendButton).performClick();
        waitForToast("تم إرسال كلمة المرور إلى بريدك الإلكتروني");
        // A registered email is accepted and the screen closes after its toast.
        assertTrue(forget.isFinishing());
    }

    @Test
    public void profileInfoIsLoadedAndSaved() {
        MainActivity main = login("student2@maqraa.test", "stud123");
        main.findViewById(R.id.drawerProfileTextView).performClick();
        View v = profileTab(waitForHome(main, ProfileFragment.class), ProfileInfoFragment.class);
        EditText phone = v.findViewById(R.id.phoneEditText);
        // The phone field filling in marks the profile answer's arrival. The name and email come
        // in the same answer, so they are checked without further waiting.
        waitFor(() -> "0500000002".equals(phone.getText().toString()));
        assertEquals("مريم حسن", ((EditText) v.findViewById(R.id.nameEditText)).getText().toString());
        assertEquals("student2@maqraa.test", ((EditText) v.findViewById(R.id.emailEditText)).getText().toString());

        type(v, R.id.phoneEditText, "0599999999");
        type(v, R.id.nameEditText, "مريم حسن علي");
        v.findViewById(R.id.saveInfoButton).performClick();
        waitForToast("تم حفظ البيانات بنجاح");

        // Leaving the profile for the home screen and coming back builds a new ProfileFragment, so
        // the values checked afterwards come from a fresh load rather than from the edited fields.
        main.findViewById(R.id.drawerMainTextView).performClick();
        // AcceptedFragment is s2's home, the countdown screen of a student whose session has not
        // begun.
        waitForHome(main, AcceptedFragment.class);
        main.findViewById(R.id.drawerProfileTextView).performClick();
        View again = profileTab(waitForHome(main, ProfileFragment.class), ProfileInfoFragment.class);
        EditText name = again.findViewById(R.id.nameEditText);
        waitFor(() -> "مريم حسن علي".equals(name.getText().toString()));
        assertEquals("0599999999", ((EditText) again.findViewById(R.id.phoneEditText)).getText().toString());
    }

    @Test
    public void passwordChangeRefusesMismatchAndWrongOldPassword() {
        MainActivity main = login("student2@maqraa.test", "stud123");
        main.findViewById(R.id.drawerProfileTextView).performClick();
        View v = profileTab(waitForHome(main, ProfileFragment.class), ProfilePasswordFragment.class);
        type(v, R.id.oldPwEditText, "stud123");
        type(v, R.id.newPwEditText, "newpw1");
        type(v, R.id.confirmPwEditText, "newpw2");
        v.findViewById(R.id.savePwButton).performClick();
        // A new password and a confirmation that differ are refused before the old password
        // matters.
        waitForToast("كلمتا المرور غير متطابقتين");

        type(v, R.id.oldPwEditText, "wrong");
        type(v, R.id.confirmPwEditText, "newpw1");
        v.findViewById(R.id.savePwButton).performClick();
        waitForToast("كلمة المرور الحالية غير صحيحة");
        // With matching new passwords but a wrong old one, the refusal leaves the stored password
        // untouched.
        assertEquals("stud123", PrefsUtils.getPw(ctx));

        type(v, R.id.oldPwEditText, "stud123");
        v.findViewById(R.id.savePwButton).performClick();
        waitForToast("تم تغيير كلمة المرور بنجاح");
        // A successful change also replaces the stored password, which the auto-login below
        // depends on.
        assertEquals("newpw1", PrefsUtils.getPw(ctx));

        // the stored (new) password logs in again
        Intent toMain = nextStarted(open(LoginActivity.class, null));
        // The fresh LoginActivity logs in by itself with the stored new password, so reaching
        // MainActivity shows that the server accepted the change.
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
    }

    @Test
    public void signOutClearsStoredLoginAndReturnsToLogin() {
        MainActivity main = login("student2@maqraa.test", "stud123");
        // The sign-out check at the end needs the FCM token to be registered on the server first,
        // so the test waits for that.
        waitFor(() -> server.fcmToken("s2") != null);

        main.findViewById(R.id.drawerAboutTextView).performClick();
        TextView about = waitForHome(main, AboutFragment.class).getView().findViewById(R.id.aboutTextView);
        // The About screen shows the about_text string resource unchanged.
        assertEquals(main.getString(R.string.about_text), about.getText().toString());

        main.findViewById(R.id.drawerSignOutTextView).performClick();
        Intent toLogin = nextStarted(main);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Sign-out clears the email, password and token, so the next LoginActivity does not log in
        // by itself.
        assertEquals("", PrefsUtils.getEmail(ctx));
        assertEquals("", PrefsUtils.getPw(ctx));
        assertEquals("", PrefsUtils.getToken(ctx));
        assertNull(server.fcmToken("s2")); // the logout request reached the server with the token
    }
}
