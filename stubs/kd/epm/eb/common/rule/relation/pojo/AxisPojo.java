// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.relation.pojo;

public class AxisPojo {

    public AxisPojo() {
    }

    public Integer getXaxisInteger() {
        return null;
    }

    public Integer getYaxisInteger() {
        return null;
    }

    public void setHeightInteger(int value) {
    }

    public void setWidthInteger(Object cssLength) {
    }
}
