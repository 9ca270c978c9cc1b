// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class DimensionPojo {

    private Long dimensionIdLong;
    private String dimensionNumberString;

    public DimensionPojo setDimensionIdLong(Long dimensionIdLong) {
        this.dimensionIdLong = dimensionIdLong;
        return this;
    }

    public DimensionPojo setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
        return this;
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }
    public Long getDimensionIdLong() {
        return dimensionIdLong;
    }

}
