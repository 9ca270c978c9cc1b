// Stand-in, not the real class: only what this project calls; a column of an apply template keeping what is set (BaseColumn's
// properties, read back from the template's JSON), its ColumnEnum type set by its class.
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;

public class TextColumn extends BaseColumn {

    public TextColumn() {
        put("type", ColumnEnum.Text);
    }

    public boolean isBeforesubmitnolook() {
        Object v = prop("beforesubmitnolook", Boolean.class);
        return v == null ? false : (Boolean) v;
    }

    public boolean isRelationDimension() {
        Object v = prop("relationDimension", Boolean.class);
        return v == null ? false : (Boolean) v;
    }

    public long getDimensionId() {
        Object v = prop("dimensionId", Long.class);
        return v == null ? 0L : (Long) v;
    }

    public List<DimensionMemberRange> getDimensionMemberRanges() {
        return prop("dimensionMemberRanges", new com.alibaba.fastjson.TypeReference<List<DimensionMemberRange>>() {}.getType());
    }

    public long getMetricmemberid() {
        Object v = prop("metricmemberid", Long.class);
        return v == null ? 0L : (Long) v;
    }

    public int getSourceTextEnum() {
        Object v = prop("sourceTextEnum", Integer.class);
        return v == null ? 0 : (Integer) v;
    }

    public void setSort(int sort) {
        put("sort", sort);
    }

    public void setCategory(String string) {
        put("category", string);
    }

    public void setIsmustinput(Boolean booleanValue) {
        put("ismustinput", booleanValue);
    }

    public void setIspullfrommodel(Boolean booleanValue) {
        put("ispullfrommodel", booleanValue);
    }

    public void setBeforesubmitnolook(Boolean booleanValue) {
        put("beforesubmitnolook", booleanValue);
    }

    public void setIsdoubletitle(Boolean booleanValue) {
        put("isdoubletitle", booleanValue);
    }

    public void setGrouptitle(String string) {
        put("grouptitle", string);
    }

    public void setRelationDimension(Boolean booleanValue) {
        put("relationDimension", booleanValue);
    }

    public void setDimensionId(long dynamicModelValue) {
        put("dimensionId", dynamicModelValue);
    }

    public void setMetricmemberid(long dynamicModelValue) {
        put("metricmemberid", dynamicModelValue);
    }

    public void setDimensionMemberRanges(List dimensionMemberRange) {
        put("dimensionMemberRanges", dimensionMemberRange);
    }

    public void setSourceTextEnum(Object value) {
        put("sourceTextEnum", value);
    }

    public void setIsmustinput(boolean flag) {
        put("ismustinput", flag);
    }

    public void setIgnoreDB(boolean flag) {
        put("ignoreDB", flag);
    }

    public void setEnable(boolean flag) {
        put("enable", flag);
    }

    public void setKey(Object object) {
        put("key", object);
    }

    public void setTitle(Object object) {
        put("title", object);
    }

    public void setType(Object others) {
        put("type", others);
    }

    public void setMaxLength(int value) {
        put("maxLength", value);
    }

    public void setFieldtype(Object textField) {
        put("fieldtype", textField);
    }

    public void setEditStyle(int value) {
        put("editStyle", value);
    }

    public void setStyle(ColumnStyle columnStyle) {
        put("style", columnStyle);
    }

    public void setHyperLink(boolean flag) {
        put("hyperLink", flag);
    }
}
