// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;

public class RowDimensionColumn extends BaseColumn {

    public boolean getHide() {
        return false;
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

    public boolean getEnableDimensionRelation() {
        return false;
    }

    public List<Long> getDimensionRelationSchemas() {
        return null;
    }

    public Object getReadonly() {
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

    public void setReadonly(Boolean booleanValue) {
    }

    public void setHide(Boolean booleanValue) {
    }

    public void setBizPlanTabKey(String curBizPlanTabKey) {
    }

    public void setDimensionMemberRanges(Object dimensionMemberRanges) {
    }

    public void setEnableDimensionRelation(Object enableDimensionRelation) {
    }

    public void setDimensionRelationSchemas(Object dimensionRelationSchemas) {
    }
}
