// Stand-in, not the real class: only what this project calls; a column of an apply template keeping what is set (BaseColumn's
// properties, read back from the template's JSON), its ColumnEnum type set by its class.
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;
import kd.bos.form.field.ComboItem;

public class DimensionDataColumn extends BaseColumn {

    public DimensionDataColumn() {
        put("type", ColumnEnum.DimensionData);
    }

    public String getFormula() {
        return prop("formula", String.class);
    }

    public List<DataMapDimension> getDataMapDimensions() {
        return prop("dataMapDimensions", new com.alibaba.fastjson.TypeReference<List<DataMapDimension>>() {}.getType());
    }

    public void setIsaggregation(boolean isagg) {
        put("isaggregation", isagg);
    }

    public void setEnumdata(List comboItemList) {
        put("enumdata", comboItemList);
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

    public void setIsdoubletitle(Boolean doubleTitle) {
        put("isdoubletitle", doubleTitle);
    }

    public void setGrouptitle(String groupTitle) {
        put("grouptitle", groupTitle);
    }

    public void setBeforesubmitnolook(Boolean beforeSubmitNoLook) {
        put("beforesubmitnolook", beforeSubmitNoLook);
    }

    public void setContainRowDim(Object containRowDim) {
        put("containRowDim", containRowDim);
    }

    public void setIssummary(Boolean summary) {
        put("issummary", summary);
    }

    public void setHcolumnkey(String hColumnKey) {
        put("hcolumnkey", hColumnKey);
    }

    public void setScale(Integer scale) {
        put("scale", scale);
    }

    public void setOpenCalFormula(Boolean openCalFormula) {
        put("openCalFormula", openCalFormula);
    }

    public void setFormula(String formula) {
        put("formula", formula);
    }

    public void setViewPercentageSign(boolean viewPercentageSign) {
        put("viewPercentageSign", viewPercentageSign);
    }

    public void setReportTemplates(List templateIds) {
        put("reportTemplates", templateIds);
    }

    public boolean getIspullfrommodel() {
        Object v = prop("ispullfrommodel", Boolean.class);
        return v == null ? false : (Boolean) v;
    }

    public boolean isBeforesubmitnolook() {
        Object v = prop("beforesubmitnolook", Boolean.class);
        return v == null ? false : (Boolean) v;
    }

    public boolean isIssummary() {
        Object v = prop("issummary", Boolean.class);
        return v == null ? false : (Boolean) v;
    }

    public String getHcolumnkey() {
        return prop("hcolumnkey", String.class);
    }

    public boolean getOpenCalFormula() {
        Object v = prop("openCalFormula", Boolean.class);
        return v == null ? false : (Boolean) v;
    }

    public java.util.List<Long> getReportTemplates() {
        return prop("reportTemplates", new com.alibaba.fastjson.TypeReference<java.util.List<Long>>() {}.getType());
    }

    public void setIssummary(boolean summary) {
        put("issummary", summary);
    }

    public void setBaseVisible(boolean baseVisible) {
        put("baseVisible", baseVisible);
    }

    public boolean isViewPercentageSign() {
        Object v = prop("viewPercentageSign", Boolean.class);
        return v == null ? false : (Boolean) v;
    }

    public void setKey(String key) {
        put("key", key);
    }

    public void setTitle(Object title) {
        put("title", title);
    }

    public void setDataMapDimensions(Object dataMapDimensions) {
        put("dataMapDimensions", dataMapDimensions);
    }

    public void setType(ColumnEnum type) {
        put("type", type);
    }

    public void setFieldtype(Object fieldtype) {
        put("fieldtype", fieldtype);
    }

    public List<ComboItem> getEnumdata() {
        return prop("enumdata", new com.alibaba.fastjson.TypeReference<List<ComboItem>>() {}.getType());
    }

    public void setIsmustinput(boolean mustInput) {
        put("ismustinput", mustInput);
    }

    public void setSummaryDisplay(boolean summaryDisplay) {
        put("summaryDisplay", summaryDisplay);
    }
}
