// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.cache.impl;

import java.util.Map;

public class Model extends BaseCache {

    public String getReportType() {
        return null;
    }

    public Model() {
    }

    public Long getId() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public boolean isModelByEB() {
        return false;
    }

    public boolean isModelByNewEB() {
        return false;
    }

    public Map<Long, Dimension> getDimensions() {
        return null;
    }

    public Dimension getDimension(String rowDimKey) {
        return null;
    }

    public void setId(Long longValue) {
    }

    public void setNumber(String string) {
    }

    public void setDataSourceId(Long longValue) {
    }

    public void setReportType(String string) {
    }

    public static Model of(Object dynamicObject) {
        return null;
    }

    public String getName() {
        return null;
    }

    public boolean isModelByBGMD() {
        return false;
    }

    public java.util.List<Dimension> getDimension() {
        return null;
    }

    public Object getDimensionNums() {
        return null;
    }

    public Long getDataSourceId() {
        return null;
    }

    public Long getLevelLong() {
        return null;
    }
}
