// Stand-in, not the real class: only what this project calls; a sort setting of one dimension (sort order, order by, index,
// dimension number, custom flag, level) that keeps what it is given; its text: dimension, sort order, order by, index.
package kd.epm.eb.common.reportprocess.entity.dto;

public class FixReportSortDiminfoDto implements java.io.Serializable {

    private String sortOrder;

    private String orderBy;

    private int index;

    private String dimnumber;

    private Boolean custom;

    private Object levelCombo;

    public FixReportSortDiminfoDto(Object string, Object string2, int i, Object string3, boolean flag) {
        sortOrder = (String) string;
        orderBy = (String) string2;
        index = i;
        dimnumber = (String) string3;
        custom = flag;
    }

    public FixReportSortDiminfoDto() {
    }

    public String getDimnumber() {
        return dimnumber;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public String getLevelCombo() {
        return levelCombo == null ? null : levelCombo.toString();
    }

    public void setOrderBy(String string) {
        orderBy = string;
    }

    public void setIndex(Integer integer) {
        index = integer == null ? 0 : integer;
    }

    public void setSortOrder(String string) {
        sortOrder = string;
    }

    public void setDimnumber(String floatDim) {
        dimnumber = floatDim;
    }

    public void setCustom(Boolean booleanValue) {
        custom = booleanValue;
    }

    public int getIndex() {
        return index;
    }

    public void setLevelCombo(Object string) {
        levelCombo = string;
    }

    @Override
    public String toString() {
        return dimnumber + " " + sortOrder + " " + orderBy + " " + index;
    }
}
