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

    public FixReportSortDiminfoDto(Object sortCombo, Object orderCombo, int position, Object dimCombo, boolean isCustom) {
        sortOrder = (String) sortCombo;
        orderBy = (String) orderCombo;
        index = position;
        dimnumber = (String) dimCombo;
        custom = isCustom;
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

    public void setOrderBy(String orderCombo) {
        orderBy = orderCombo;
    }

    public void setIndex(Integer position) {
        index = position == null ? 0 : position;
    }

    public void setSortOrder(String sortCombo) {
        sortOrder = sortCombo;
    }

    public void setDimnumber(String floatDim) {
        dimnumber = floatDim;
    }

    public void setCustom(Boolean isCustom) {
        custom = isCustom;
    }

    public int getIndex() {
        return index;
    }

    public void setLevelCombo(Object level) {
        levelCombo = level;
    }

    @Override
    public String toString() {
        return dimnumber + " " + sortOrder + " " + orderBy + " " + index;
    }
}
