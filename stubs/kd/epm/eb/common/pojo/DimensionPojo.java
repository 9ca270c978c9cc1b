// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class DimensionPojo {

    private Long dimensionIdLong;
    private String dimensionNumberString;

    public DimensionPojo setDimensionIdLong(Long p0) {
        this.dimensionIdLong = p0;
        return this;
    }

    public DimensionPojo setDimensionNumberString(String p0) {
        this.dimensionNumberString = p0;
        return this;
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }
    public Long getDimensionIdLong() {
        return dimensionIdLong;
    }

}
