// Stand-in, not the real class: a business-plan tab of an apply template (its key, number, name, order, dimensions and
// column keys), keeping what is set; updateData takes over another's values but the key.
package kd.epm.eb.common.applyTemplate.entity.tableconfig;

public class BizTableConfig {

    private String tabKey;
    private String tabName;
    private String tabNumber;
    private Integer sort;
    private DimFlexInfo dimFlexInfo;
    private java.util.List<String> columnKeys = new java.util.ArrayList<>();

    public BizTableConfig() {
    }

    public BizTableConfig(Object tabKey) {
        this.tabKey = tabKey == null ? null : String.valueOf(tabKey);
    }

    public String getTabKey() {
        return tabKey;
    }

    public String getTabName() {
        return tabName;
    }

    public String getTabNumber() {
        return tabNumber;
    }

    public DimFlexInfo getDimFlexInfo() {
        return dimFlexInfo;
    }

    public void setTabKey(String newTabKey) {
        this.tabKey = newTabKey;
    }

    public void setColumnKeys(Object newColumKeys) {
        this.columnKeys = newColumKeys == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>((java.util.Collection<String>) newColumKeys);
    }

    public void addColumnKey(Object nextColumnKey) {
        columnKeys.add(String.valueOf(nextColumnKey));
    }

    public java.util.List<String> getColumnKeys() {
        return columnKeys;
    }

    public void setSort(Object sort) {
        this.sort = sort == null ? null : Integer.valueOf(String.valueOf(sort));
    }

    public void setDimFlexInfo(DimFlexInfo dimFlexInfo) {
        this.dimFlexInfo = dimFlexInfo;
    }

    public void updateData(BizTableConfig bizTableConfig) {
        this.tabName = bizTableConfig.getTabName();
        this.tabNumber = bizTableConfig.getTabNumber();
        this.sort = bizTableConfig.getSort();
        this.dimFlexInfo = bizTableConfig.getDimFlexInfo();
        this.columnKeys = new java.util.ArrayList<>(bizTableConfig.getColumnKeys());
    }

    public void setTabNumber(Object defaultBizPlanTabNumber) {
        this.tabNumber = defaultBizPlanTabNumber == null ? null : String.valueOf(defaultBizPlanTabNumber);
    }

    public void setTabName(Object defaultBizPlanTabName) {
        this.tabName = defaultBizPlanTabName == null ? null : String.valueOf(defaultBizPlanTabName);
    }

    public Integer getSort() {
        return sort;
    }
}
