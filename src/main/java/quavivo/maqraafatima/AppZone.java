/*
 * Holds process-wide static state: the server base address and domain, cached countries, the
 * current exam and the signed-in user. isStudent() is true only when the user's type equals
 * "students", ignoring case, and false while no user or type is set.
 */
package quavivo.maqraafatima;

import java.util.List;

import quavivo.maqraafatima.models.CountryClass;
import quavivo.maqraafatima.models.CurrentExam;
import quavivo.maqraafatima.models.UserClass;

public class AppZone {
    public static String BASE_URL = "https://api.chat-backend.example/";
    public static String DOMAIN = "portal.school-app.example";
    public static List<CountryClass> mCountries;
    public static CurrentExam mCurrentExam;
    public static UserClass mCurrentUser;

    public static boolean isStudent()
    {
        if (mCurrentUser != null && mCurrentUser.getType() != null && mCurrentUser.getType().equalsIgnoreCase("students"))
            return true;
        return false;
    }
}
