/*
 * Keeps each login value under its own key in one private SharedPreferences file. Each call looks
 * the file up again from the given Context, so any Context of the app reads the same values.
 */
package quavivo.maqraafatima.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored login: email, password, bearer token and user. Each value reads "" until saved.
 */
public class PrefsUtils {
    private static final String PREFS_NAME = "maqraa_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static void save(Context context, String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right after a save already sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static String getEmail(Context context) {
        return prefs(context).getString("email", "");
    }

    public static void saveEmail(Context context, String email) {
        save(context, "email", email);
    }

    public static String getPw(Context context) {
        return prefs(context).getString("pw", "");
    }

    public static void savePw(Context context, String pw) {
        save(context, "pw", pw);
    }

    public static String getToken(Context context) {
        return prefs(context).getString("token", "");
    }

    public static void saveToken(Context context, String token) {
        save(context, "token", token);
    }

    public static void saveUser(Context context, String user) {
        save(context, "user", user);
    }
}
