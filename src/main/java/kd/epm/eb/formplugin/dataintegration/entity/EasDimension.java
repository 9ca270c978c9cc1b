/*
 * Pairs a source number and name with a dimension number and name, set through the four-argument
 * constructor and read through getters. The no-argument constructor leaves all four null.
 */
package kd.epm.eb.formplugin.dataintegration.entity;

public class EasDimension {

    private String srcnumber;

    private String dimname;

    private String srcname;

    private String dimnumber;

    public EasDimension() {
    }

    /**
     * The arguments run source number, source name, dimension number, dimension name, which is not
     * the order the fields are declared in.
     */
    public EasDimension(String srcnumber, String srcname, String dimnumber, String dimname) {
        this.srcnumber = srcnumber;
        this.srcname = srcname;
        this.dimnumber = dimnumber;
        this.dimname = dimname;
    }

    public String getSrcname() {
        return srcname;
    }

    public String getDimnumber() {
        return dimnumber;
    }

    public String getSrcnumber() {
        return srcnumber;
    }

    public String getDimname() {
        return dimname;
    }
}
