/*
 * Serializable record of lid, attend, type and a Date day, plus two groups of fields: faya, toaya
 * and mark, and the same three with a _rev suffix. Each accessor reads or writes one field without
 * checks, and Java serialization copies all ten fields, including the Date.
 */
package quavivo.maqraafatima.models;

import java.io.Serializable;
import java.util.Date;

public class ScheduleMarkClass implements Serializable {
    int lid;
    String attend;
    String type;
    String faya;
    String toaya;
    String faya_rev;
    String toaya_rev;
    Date day;
    /**
     * Marks are doubles, so fractional values are kept. Both default to 0.0 when unset, which
     * looks the same as a mark of zero that was actually set.
     */
    double mark;
    double mark_rev;

    public double getMark() {
        return mark;
    }

    public void setMark(double mark) {
        this.mark = mark;
    }

    public double getMark_rev() {
        return mark_rev;
    }

    public void setMark_rev(double mark_rev) {
        this.mark_rev = mark_rev;
    }

    public int getLid() {
        return lid;
    }

    public void setLid(int lid) {
        this.lid = lid;
    }

    public String getAttend() {
        return attend;
    }

    public void setAttend(String attend) {
        this.attend = attend;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFaya() {
        return faya;
    }

    public void setFaya(String faya) {
        this.faya = faya;
    }

    public String getToaya() {
        return toaya;
    }

    public void setToaya(String toaya) {
        this.toaya = toaya;
    }

    public String getFaya_rev() {
        return faya_rev;
    }

    public void setFaya_rev(String faya_rev) {
        this.faya_rev = faya_rev;
    }

    public String getToaya_rev() {
        return toaya_rev;
    }

    public void setToaya_rev(String toaya_rev) {
        this.toaya_rev = toaya_rev;
    }

    public Date getDay() {
        return day;
    }

    public void setDay(Date day) {
        this.day = day;
    }
}
