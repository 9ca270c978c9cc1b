package kd.epm.eb.formplugin.dataintegration.entity;

public class EasDimension {

    private String srcnumber;

    private String dimname;

    public EasDimension() {
    }

    public EasDimension(String srcnumber, String srcname, String dimnumber, String dimname) {
    }

    public String getSrcnumber() {
        return srcnumber;
    }

    public String getDimname() {
        return dimname;
    }
}
