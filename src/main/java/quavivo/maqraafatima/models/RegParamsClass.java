package quavivo.maqraafatima.models;

/**
 * What a new student posts to api/Student/std_register; Gson sends the fields as named here.
 * gender is true for female.
 */
public class RegParamsClass {
    /**
     * Gson posts these field names as the JSON keys, so renaming one changes the request. Null
     * strings are left out of the JSON under Gson's default settings.
     */
    String fullname;
    String email;
    String password;
    String phone;
    boolean gender;
    /**
     * Both ids are primitives and are always sent, so an id that was never set goes out as 0.
     */
    int term_id;
    int halqa_id;

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isGender() {
        return gender;
    }

    public void setGender(boolean gender) {
        this.gender = gender;
    }

    public void setTerm_id(int term_id) {
        this.term_id = term_id;
    }

    public void setHalqa_id(int halqa_id) {
        this.halqa_id = halqa_id;
    }
}
