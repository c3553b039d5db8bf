/*
 * Serializable record of one schedule entry: an int sch_id, a Date sch_day, and start and end kept
 * as strings in sch_strat and sch_end, with plain accessors and no validation. HalaqaClass carries
 * the same four fields under the same names and types.
 */
package quavivo.maqraafatima.models;

import java.io.Serializable;
import java.util.Date;

public class SchClass implements Serializable {
    int sch_id;
    Date sch_day;
    String sch_strat;
    String sch_end;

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
