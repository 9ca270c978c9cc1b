// Stand-in, not the real class: only what this project calls; a column of an apply template keeping what is set (BaseColumn's
// properties, read back from the template's JSON), its ColumnEnum type set by its class.
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;

public class RelationDimensionColumn extends BaseColumn {

    public RelationDimensionColumn() {
        put("type", ColumnEnum.RelationDimension);
    }

    public String getBaseEntityId() {
        return prop("baseEntityId", String.class);
    }

    public long getDimensionId() {
        Object v = prop("dimensionId", Long.class);
        return v == null ? 0L : (Long) v;
    }

    public long getBussinessModelId() {
        Object v = prop("bussinessModelId", Long.class);
        return v == null ? 0L : (Long) v;
    }

    public List<DimensionMemberRange> getDimensionMemberRanges() {
        return prop("dimensionMemberRanges", new com.alibaba.fastjson.TypeReference<List<DimensionMemberRange>>() {}.getType());
    }

    public String getKey() {
        return prop("key", String.class);
    }

    public ShowOptionEnum getShowOptionEnum() {
        return prop("showOptionEnum", ShowOptionEnum.class);
    }

    public Object getRelationBussinessModelId() {
        return prop("relationBussinessModelId", null);
    }

    public long getRelationDimensionId() {
        Object v = prop("relationDimensionId", Long.class);
        return v == null ? 0L : (Long) v;
    }

    public String getDimensionrelationidtype() {
        return prop("dimensionrelationidtype", String.class);
    }

    public long getDimensionBussSchemeId() {
        Object v = prop("dimensionBussSchemeId", Long.class);
        return v == null ? 0L : (Long) v;
    }

    public void setSort(int sort) {
        put("sort", sort);
    }

    public void setTitle(String title) {
        put("title", title);
    }

    public void setCategory(String category) {
        put("category", category);
    }

    public void setIsmustinput(Boolean mustInput) {
        put("ismustinput", mustInput);
    }

    public void setIspullfrommodel(Boolean pullFromModel) {
        put("ispullfrommodel", pullFromModel);
    }

    public void setShowOptionEnum(ShowOptionEnum showOptionEnumByValue) {
        put("showOptionEnum", showOptionEnumByValue);
    }

    public void setIsdoubletitle(Boolean doubleTitle) {
        put("isdoubletitle", doubleTitle);
    }

    public void setGrouptitle(String groupTitle) {
        put("grouptitle", groupTitle);
    }

    public void setBussinessModelId(long dynamicModelValue) {
        put("bussinessModelId", dynamicModelValue);
    }

    public void setDimensionId(long dynamicModelValue) {
        put("dimensionId", dynamicModelValue);
    }

    public void setDimensionMemberRanges(List dimensionMemberRange) {
        put("dimensionMemberRanges", dimensionMemberRange);
    }

    public void setRelationBussinessModelId(long dynamicModelValue) {
        put("relationBussinessModelId", dynamicModelValue);
    }

    public void setRelationDimensionId(long dynamicModelValue) {
        put("relationDimensionId", dynamicModelValue);
    }

    public void setDimensionrelationidtype(String dimensionRelationIdType) {
        put("dimensionrelationidtype", dimensionRelationIdType);
    }

    public void setDimensionBussSchemeId(long dynamicModelValue) {
        put("dimensionBussSchemeId", dynamicModelValue);
    }

    public void setBaseEntityId(Object baseEntityId) {
        put("baseEntityId", baseEntityId);
    }
}
