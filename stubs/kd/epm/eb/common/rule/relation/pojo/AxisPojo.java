// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.relation.pojo;

public class AxisPojo {
    private String idString;

    private Integer xaxisInteger;
    private Integer yaxisInteger;
    private Integer heightInteger;
    private Integer widthInteger;

    public AxisPojo() {
    }

    public Integer getXaxisInteger() {
        return xaxisInteger;
    }

    public Integer getYaxisInteger() {
        return yaxisInteger;
    }

    public AxisPojo setHeightInteger(Integer value) {
        this.heightInteger = value;
        return this;
    }

    public AxisPojo setWidthInteger(Integer cssLength) {
        this.widthInteger = cssLength;
        return this;
    }
    public Integer getHeightInteger() {
        return heightInteger;
    }

    public Integer getWidthInteger() {
        return widthInteger;
    }

    public String getIdString() {
        return idString;
    }
}
