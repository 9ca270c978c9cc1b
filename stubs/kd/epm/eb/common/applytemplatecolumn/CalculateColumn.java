// Stand-in, not the real class: only what this project calls; a column of an apply template keeping what is set (BaseColumn's
// properties, read back from the template's JSON), its ColumnEnum type set by its class.
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;

public class CalculateColumn extends BaseColumn {

    public CalculateColumn() {
        put("type", ColumnEnum.Cal);
    }

    public List<DataMapDimension> getDataMapDimensions() {
        return prop("dataMapDimensions", new com.alibaba.fastjson.TypeReference<List<DataMapDimension>>() {}.getType());
    }

    public String getKey() {
        return prop("key", String.class);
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

    public String getFormula() {
        return prop("formula", String.class);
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

    public void setIsdoubletitle(Boolean doubleTitle) {
        put("isdoubletitle", doubleTitle);
    }

    public void setGrouptitle(String groupTitle) {
        put("grouptitle", groupTitle);
    }

    public void setBeforesubmitnolook(Boolean beforeSubmitNoLook) {
        put("beforesubmitnolook", beforeSubmitNoLook);
    }

    public void setDataMapDimensions(List dataMapDiss) {
        put("dataMapDimensions", dataMapDiss);
    }

    public void setFormula(String formula) {
        put("formula", formula);
    }

    public void setIssummary(Boolean summary) {
        put("issummary", summary);
    }

    public void setHcolumnkey(Object hColumnKey) {
        put("hcolumnkey", hColumnKey);
    }
}
