// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.spreadmanager;

public class DiffCellDimMember {

    public DiffCellDimMember() {
    }

    public DiffCellDimMember(Object dimNumber, Object number, Object level, Object leaf, Object object) {
    }

    public String getDimNumber() {
        return null;
    }

    public String getMemNumber() {
        return null;
    }

    public DiffCellDimMember getUpperDimParent() {
        return null;
    }

    public boolean isIsleaf() {
        return false;
    }

    public DiffCellDimMember getParent() {
        return null;
    }

    public void setRefreshed(boolean refreshedWithData) {
    }

    public java.util.Map<String, kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember> getDimMap() {
        return null;
    }

    public void setDimNumber(String dimNumber) {
    }

    public void setMemNumber(String memNumber) {
    }

    public void setTi(Object object) {
    }

    public void setGroupNodeType(Object object) {
    }

    public int getGroupNodeType() {
        return 0;
    }

    public Object getDrill() {
        return null;
    }

    public Integer getTi() {
        return null;
    }
}
