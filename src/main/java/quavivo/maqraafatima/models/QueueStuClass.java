/*
 * Parcelable record of student_halqa, fullname, user_id, exam and teacher status strings, an exam
 * id and a mute flag. Setters fill it. writeToParcel and the protected Parcel constructor carry
 * all seven values between Android components, and Android rebuilds instances through CREATOR.
 */
package quavivo.maqraafatima.models;

import android.os.Parcel;
import android.os.Parcelable;

public class QueueStuClass implements Parcelable {
    int student_halqa;
    String fullname;
    String user_id;
    String exam_status;
    /**
     * exam_id is a String here, while ChatMsgClass keeps exam_id as an int, so comparing the two
     * needs a conversion.
     */
    String exam_id;
    String teacher_status;

    public String getExam_id() {
        return exam_id;
    }

    public void setExam_id(String exam_id) {
        this.exam_id = exam_id;
    }

    public boolean isMice_mute() {
        return mice_mute;
    }

    public void setMice_mute(boolean mice_mute) {
        this.mice_mute = mice_mute;
    }

    /**
     * This field is declared after its accessors but is still parcelled, as the last value written
     * and read.
     */
    boolean mice_mute;

    public int getStudent_halqa() {
        return student_halqa;
    }

    public void setStudent_halqa(int student_halqa) {
        this.student_halqa = student_halqa;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getExam_status() {
        return exam_status;
    }

    public void setExam_status(String exam_status) {
        this.exam_status = exam_status;
    }

    public String getTeacher_status() {
        return teacher_status;
    }

    public void setTeacher_status(String teacher_status) {
        this.teacher_status = teacher_status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.student_halqa);
        dest.writeString(this.fullname);
        dest.writeString(this.user_id);
        dest.writeString(this.exam_status);
        dest.writeString(this.exam_id);
        dest.writeString(this.teacher_status);
        // The flag is written as one byte, 1 for true and 0 for false. The constructor maps any
        // nonzero byte back to true, so true goes out as 1 and comes back as true.
        dest.writeByte(this.mice_mute ? (byte) 1 : (byte) 0);
    }

    public QueueStuClass() {
    }

    /**
     * Reads in the exact order writeToParcel writes: the int, then five strings, then the byte.
     * Strings written as null come back as null.
     */
    protected QueueStuClass(Parcel in) {
        this.student_halqa = in.readInt();
        this.fullname = in.readString();
        this.user_id = in.readString();
        this.exam_status = in.readString();
        this.exam_id = in.readString();
        this.teacher_status = in.readString();
        this.mice_mute = in.readByte() != 0;
    }

    public static final Creator<QueueStuClass> CREATOR = new Creator<QueueStuClass>() {
        @Override
        public QueueStuClass createFromParcel(Parcel source) {
            return new QueueStuClass(source);
        }

        @Override
        public QueueStuClass[] newArray(int size) {
            return new QueueStuClass[size];
        }
    };
}
