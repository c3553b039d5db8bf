/*
 * Serializable record of lid and seven text fields, read and written only through one-field
 * getters and setters with no validation. The class holds no logic, so how lmaterial, lsmaterial,
 * lematerial and material relate is decided by the code that fills them.
 */
package quavivo.maqraafatima.models;

import java.io.Serializable;

public class LevelClass implements Serializable {
    /**
     * lid is the only numeric field and defaults to 0. An instance whose setLid was never called
     * therefore cannot be told apart from one set to 0.
     */
    int lid;
    String lname;
    String ltype;
    String lmaterial;
    String lsmaterial;
    String lematerial;
    String ldetails;
    String material;

    public int getLid() {
        return lid;
    }

    public void setLid(int lid) {
        this.lid = lid;
    }

    public String getLname() {
        return lname;
    }

    public void setLname(String lname) {
        this.lname = lname;
    }

    public String getLtype() {
        return ltype;
    }

    public void setLtype(String ltype) {
        this.ltype = ltype;
    }

    public String getLmaterial() {
        return lmaterial;
    }

    public void setLmaterial(String lmaterial) {
        this.lmaterial = lmaterial;
    }

    public String getLsmaterial() {
        return lsmaterial;
    }

    public void setLsmaterial(String lsmaterial) {
        this.lsmaterial = lsmaterial;
    }

    public String getLematerial() {
        return lematerial;
    }

    public void setLematerial(String lematerial) {
        this.lematerial = lematerial;
    }

    public String getLdetails() {
        return ldetails;
    }

    public void setLdetails(String ldetails) {
        this.ldetails = ldetails;
    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }
}
