package quavivo.maqraafatima.models;

/**
 * The signed-in user as the token call returns it; type is "students" or "teachers", and
 * user_status "4" is an accepted student while "8" is registered and waiting.
 */
public class UserClass {
    /**
     * Gson fills these fields by name. In api/Account/UserInfo, only fullname, email and phone are
     * read.
     */
    String user_id;
    String fullname;
    String type;
    /**
     * The status is a string, so compare it with equals("4") or equals("8"), not numerically.
     */
    String user_status;
    int student_halqa;
    int stdLevel;
    String email;
    String phone;

    public String getUser_id() {
        return user_id;
    }

    public String getFullname() {
        return fullname;
    }

    public String getType() {
        return type;
    }

    public String getUser_status() {
        return user_status;
    }

    public int getStudent_halqa() {
        return student_halqa;
    }

    public int getStdLevel() {
        return stdLevel;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }
}
