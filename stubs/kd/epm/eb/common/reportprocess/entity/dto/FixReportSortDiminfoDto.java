// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.reportprocess.entity.dto;

public class FixReportSortDiminfoDto {

    public FixReportSortDiminfoDto(Object string, Object string2, int i, Object string3, boolean flag) {
    }

    public FixReportSortDiminfoDto() {
    }

    public String getDimnumber() {
        return null;
    }

    public String getOrderBy() {
        return null;
    }

    public String getSortOrder() {
        return null;
    }

    public String getLevelCombo() {
        return null;
    }

    public void setOrderBy(String string) {
    }

    public void setIndex(Integer integer) {
    }

    public void setSortOrder(String string) {
    }

    public void setDimnumber(String floatDim) {
    }

    public void setCustom(Boolean booleanValue) {
    }

    public int getIndex() {
        return 0;
    }

    public void setLevelCombo(Object string) {
    }
}
