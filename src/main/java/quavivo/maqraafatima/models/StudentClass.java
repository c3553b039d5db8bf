package quavivo.maqraafatima.models;

import java.io.Serializable;

/**
 * A student in a halaqa, passed to the recitation screen as a Serializable extra.
 */
public class StudentClass implements Serializable {
    /**
     * The student crosses screens as a Serializable extra, so every field must stay serializable.
     */
    String user_id;
    String fullname;
    int student_halqa;

    public StudentClass() {
    }

    /**
     * Copies only the fields a queue entry shares with a student, so an entry from the queue can
     * open the recitation screen.
     */
    public StudentClass(QueueStuClass queueStu) {
        this.user_id = queueStu.getUser_id();
        this.fullname = queueStu.getFullname();
        this.student_halqa = queueStu.getStudent_halqa();
    }

    public String getUser_id() {
        return user_id;
    }

    public String getFullname() {
        return fullname;
    }

    public int getStudent_halqa() {
        return student_halqa;
    }
}
