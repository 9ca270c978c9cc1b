package kd.epm.eb.formplugin.dataintegration.entity;

public class EasDimension {

    public EasDimension() {
    }

    public EasDimension(String srcnumber, String srcname, String dimnumber, String dimname) {
    }

    public String getSrcnumber() {
        return null;
    }

    public String getDimname() {
        return null;
    }
}
