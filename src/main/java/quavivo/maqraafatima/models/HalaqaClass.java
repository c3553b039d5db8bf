/*
 * Serializable record of hid, a student count and a set of h-prefixed text fields, joined with a
 * schedule row's sch_id, sch_day, sch_strat and sch_end. It carries data only. Each accessor reads
 * or writes one field without checks, so an instance made with the default constructor has 0 in
 * its int fields and null in the rest. The schedule part repeats the shape of SchClass, with the
 * day as a Date and start and end as strings, so those four values can be copied field by field
 * between the two.
 */
package quavivo.maqraafatima.models;

import java.io.Serializable;
import java.util.Date;

public class HalaqaClass implements Serializable {
    int hid;
    String hname;
    String htype;
    /**
     * hstart and hend are plain strings, so nothing here checks their format or compares them as
     * times.
     */
    String hstart;
    String hend;
    String hdays;
    String hlevel;
    /**
     * This count has no range check and stays 0 until setHstudent_numbers is called.
     */
    int hstudent_numbers;
    String telawa_way;
    String hteacher;
    String hgender;
    String hdetails;
    int sch_id;
    String sch_strat;
    String sch_end;
    Date sch_day;

    public int getHid() {
        return hid;
    }

    public void setHid(int hid) {
        this.hid = hid;
    }

    public String getHname() {
        return hname;
    }

    public void setHname(String hname) {
        this.hname = hname;
    }

    public String getHtype() {
        return htype;
    }

    public void setHtype(String htype) {
        this.htype = htype;
    }

    public String getHstart() {
        return hstart;
    }

    public void setHstart(String hstart) {
        this.hstart = hstart;
    }

    public String getHend() {
        return hend;
    }

    public void setHend(String hend) {
        this.hend = hend;
    }

    public String getHdays() {
        return hdays;
    }

    public void setHdays(String hdays) {
        this.hdays = hdays;
    }

    public String getHlevel() {
        return hlevel;
    }

    public void setHlevel(String hlevel) {
        this.hlevel = hlevel;
    }

    public int getHstudent_numbers() {
        return hstudent_numbers;
    }

    public void setHstudent_numbers(int hstudent_numbers) {
        this.hstudent_numbers = hstudent_numbers;
    }

    public String getTelawa_way() {
        return telawa_way;
    }

    public void setTelawa_way(String telawa_way) {
        this.telawa_way = telawa_way;
    }

    public String getHteacher() {
        return hteacher;
    }

    public void setHteacher(String hteacher) {
        this.hteacher = hteacher;
    }

    public String getHgender() {
        return hgender;
    }

    public void setHgender(String hgender) {
        this.hgender = hgender;
    }

    public String getHdetails() {
        return hdetails;
    }

    public void setHdetails(String hdetails) {
        this.hdetails = hdetails;
    }

    public int getSch_id() {
        return sch_id;
    }

    public void setSch_id(int sch_id) {
        this.sch_id = sch_id;
    }

    public Date getSch_day() {
        return sch_day;
    }

    public void setSch_day(Date sch_day) {
        this.sch_day = sch_day;
    }

    public String getSch_strat() {
        return sch_strat;
    }

    public void setSch_strat(String sch_strat) {
        this.sch_strat = sch_strat;
    }

    public String getSch_end() {
        return sch_end;
    }

    public void setSch_end(String sch_end) {
        this.sch_end = sch_end;
    }
}
