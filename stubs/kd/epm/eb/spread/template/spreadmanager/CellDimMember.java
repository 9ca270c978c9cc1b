// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.spreadmanager;

public class CellDimMember {

    public CellDimMember() {
    }

    public CellDimMember(String e) {
    }

    public CellDimMember(Object isleaf, Object number) {
    }

    public CellDimMember(Object isleaf, Object number, Object areaIndex) {
    }

    public String getPartition() {
        return null;
    }

    public boolean isProperty() {
        return false;
    }

    public String getDimMemberNumber() {
        return null;
    }

    public boolean isDisable() {
        return false;
    }

    public boolean isMetric() {
        return false;
    }

    public void setPartition(String areaIndex) {
    }

    public String getFormat() {
        return null;
    }

    public String getPrefix() {
        return null;
    }

    public String getSuffix() {
        return null;
    }

    public boolean isIsleaf() {
        return false;
    }
}
