/*
 * Serializable holder for one exam entry: an exam id together with a schedule row's sch_id,
 * status, day, start and end, and four h-prefixed text fields. It has no logic. Callers fill it
 * through setters and read it back, and Java serialization copies every field, including the three
 * Date values. Unlike HalaqaClass and SchClass, start and end are Date objects here rather than
 * strings, so values moved between these models must be converted.
 */
package quavivo.maqraafatima.models;

import java.io.Serializable;
import java.util.Date;

public class CurrentExam implements Serializable {
    int exam_id;
    int sch_id;
    String sch_status;
    /**
     * The getters return these Date objects themselves, not copies, so changing a returned Date
     * changes this instance too.
     */
    Date sch_day;
    Date sch_start;
    Date sch_end;
    String hname;
    String hteacher_id;
    String htype;
    String hteacher;

    public Date getSch_day() {
        return sch_day;
    }

    public void setSch_day(Date sch_day) {
        this.sch_day = sch_day;
    }

    public Date getSch_end() {
        return sch_end;
    }

    public void setSch_end(Date sch_end) {
        this.sch_end = sch_end;
    }

    public Date getSch_start() {
        return sch_start;
    }

    public void setSch_start(Date sch_start) {
        this.sch_start = sch_start;
    }

    public int getSch_id() {
        return sch_id;
    }

    public void setSch_id(int sch_id) {
        this.sch_id = sch_id;
    }

    public int getExam_id() {
        return exam_id;
    }

    public void setExam_id(int exam_id) {
        this.exam_id = exam_id;
    }

    public String getSch_status() {
        return sch_status;
    }

    public void setSch_status(String sch_status) {
        this.sch_status = sch_status;
    }

    public String getHname() {
        return hname;
    }

    public void setHname(String hname) {
        this.hname = hname;
    }

    public String getHteacher() {
        return hteacher;
    }

    public void setHteacher(String hteacher) {
        this.hteacher = hteacher;
    }

    public String getHteacher_id() {
        return hteacher_id;
    }

    public void setHteacher_id(String hteacher_id) {
        this.hteacher_id = hteacher_id;
    }

    public String getHtype() {
        return htype;
    }

    public void setHtype(String htype) {
        this.htype = htype;
    }
}
