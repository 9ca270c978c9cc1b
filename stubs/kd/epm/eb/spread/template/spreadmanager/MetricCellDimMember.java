// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.spreadmanager;

public class MetricCellDimMember extends CellDimMember {

    public Integer getDatatype() {
        return null;
    }

    public String getDimMemberNumber() {
        return null;
    }

    public Object getDecimalnum() {
        return null;
    }

    public Object getSign() {
        return null;
    }
}
