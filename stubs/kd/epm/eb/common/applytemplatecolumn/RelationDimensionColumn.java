// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;

public class RelationDimensionColumn extends BaseColumn {

    public String getBaseEntityId() {
        return null;
    }

    public long getDimensionId() {
        return 0L;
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

    public Object getRelationBussinessModelId() {
        return null;
    }

    public long getRelationDimensionId() {
        return 0L;
    }

    public String getDimensionrelationidtype() {
        return null;
    }

    public long getDimensionBussSchemeId() {
        return 0L;
    }

    public void setSort(int sort) {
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

    public void setDimensionMemberRanges(List dimensionMemberRange) {
    }

    public void setRelationBussinessModelId(long dynamicModelValue) {
    }

    public void setRelationDimensionId(long dynamicModelValue) {
    }

    public void setDimensionrelationidtype(String string) {
    }

    public void setDimensionBussSchemeId(long dynamicModelValue) {
    }

    public void setBaseEntityId(Object string) {
    }
}
