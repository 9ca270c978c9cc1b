// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;

public class DimensionColumn extends BaseColumn {

    public DimensionColumn() {
    }

    public String getBaseEntityId() {
        return null;
    }

    public long getDimensionId() {
        return 0L;
    }

    public String getDimNumber() {
        return null;
    }

    public long getBussinessModelId() {
        return 0L;
    }

    public List<DimensionMemberRange> getDimensionMemberRanges() {
        return null;
    }

    public String getKey() {
        return null;
    }

    public ShowOptionEnum getShowOptionEnum() {
        return null;
    }

    public void setSort(int value) {
    }

    public void setTitle(String string) {
    }

    public void setCategory(String string) {
    }

    public void setIsmustinput(Boolean booleanValue) {
    }

    public void setIspullfrommodel(Boolean booleanValue) {
    }

    public void setShowOptionEnum(ShowOptionEnum showOptionEnumByValue) {
    }

    public void setIsdoubletitle(Boolean booleanValue) {
    }

    public void setGrouptitle(String string) {
    }

    public void setBussinessModelId(long dynamicModelValue) {
    }

    public void setDimensionId(long dynamicModelValue) {
    }

    public void setBaseEntityId(Object string) {
    }

    public void setDimNumber(Object string) {
    }

    public void setDimensionMemberRanges(List dimensionMemberRange) {
    }
}
