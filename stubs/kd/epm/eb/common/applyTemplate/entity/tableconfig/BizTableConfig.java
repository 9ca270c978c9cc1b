// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applyTemplate.entity.tableconfig;

public class BizTableConfig {

    public BizTableConfig() {
    }

    public BizTableConfig(Object object) {
    }

    public String getTabKey() {
        return null;
    }

    public String getTabName() {
        return null;
    }

    public String getTabNumber() {
        return null;
    }

    public DimFlexInfo getDimFlexInfo() {
        return null;
    }

    public void setTabKey(String newTabKey) {
    }

    public void setColumnKeys(Object newColumKeys) {
    }

    public void addColumnKey(Object nextColumnKey) {
    }

    public java.util.List<String> getColumnKeys() {
        return null;
    }

    public void setSort(Object object) {
    }

    public void setDimFlexInfo(DimFlexInfo dimFlexInfo) {
    }

    public void updateData(BizTableConfig bizTableConfig) {
    }

    public void setTabNumber(Object defaultBizPlanTabNumber) {
    }

    public void setTabName(Object defaultBizPlanTabName) {
    }

    public Integer getSort() {
        return null;
    }
}
