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

    public void setCategory(String category) {
        put("category", category);
    }

    public void setIsmustinput(Boolean mustInput) {
        put("ismustinput", mustInput);
    }

    public void setIspullfrommodel(Boolean pullFromModel) {
        put("ispullfrommodel", pullFromModel);
    }

    public void setBeforesubmitnolook(Boolean beforeSubmitNoLook) {
        put("beforesubmitnolook", beforeSubmitNoLook);
    }

    public void setIsdoubletitle(Boolean doubleTitle) {
        put("isdoubletitle", doubleTitle);
    }

    public void setGrouptitle(String groupTitle) {
        put("grouptitle", groupTitle);
    }

    public void setRelationDimension(Boolean relationDimension) {
        put("relationDimension", relationDimension);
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

    public void setIsmustinput(boolean mustInput) {
        put("ismustinput", mustInput);
    }

    public void setIgnoreDB(boolean ignoreDB) {
        put("ignoreDB", ignoreDB);
    }

    public void setEnable(boolean enable) {
        put("enable", enable);
    }

    public void setKey(Object key) {
        put("key", key);
    }

    public void setTitle(Object title) {
        put("title", title);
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

    public void setHyperLink(boolean hyperLink) {
        put("hyperLink", hyperLink);
    }
}
