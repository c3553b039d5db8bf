package quavivo.maqraafatima;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The README's start: runs the launcher against the stand-in backend and prints each screen that
 * comes up; with -Demail= and -Dpw= it logs in through the login screen and prints the home
 * screen. Left out of the default test run.
 */
public class AppLauncher extends AppTestBase {

    /**
     * Goes through splash and login and prints the texts each screen shows.
     */
    @Test
    public void launch() {
        System.out.println("backend: " + AppZone.BASE_URL);
        SplashActivity splash = open(SplashActivity.class, null);
        Intent next = nextStarted(splash);
        LoginActivity login = open(LoginActivity.class, next);
        print(login);
        String email = System.getProperty("email", "");
        if (!email.isEmpty()) {
            // Logs in only when -Demail is given. A missing -Dpw is sent as "".
            MainActivity main = login(email, System.getProperty("pw", ""));
            // A fixed 3 s of pumping the main looper, so answers that arrive after login are on
            // screen before printing.
            long until = System.currentTimeMillis() + 3000;
            waitFor(() -> System.currentTimeMillis() > until);
            print(main);
        }
    }

    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
    }

    static void printTexts(View view) {
        // Hidden views and everything under them are skipped, so only what is visible is printed.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("   " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
