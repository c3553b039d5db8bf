/*
 * Holds one term with getters only. Each field is an int, String or Date, all of which are
 * Serializable, so the whole object serializes.
 */
package quavivo.maqraafatima.models;

import java.io.Serializable;
import java.util.Date;

/**
 * The term that registration is open for.
 */
public class TermClass implements Serializable {
    int tid;
    String tname;
    String tdetails;
    Date tfrom;
    Date tto;

    public int getTid() {
        return tid;
    }

    public String getTname() {
        return tname;
    }

    public String getTdetails() {
        return tdetails;
    }

    public Date getTfrom() {
        return tfrom;
    }

    public Date getTto() {
        return tto;
    }
}
