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

    public void setTitle(String string) {
        put("title", string);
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

    public void setIsdoubletitle(Boolean booleanValue) {
        put("isdoubletitle", booleanValue);
    }

    public void setGrouptitle(String string) {
        put("grouptitle", string);
    }

    public void setBeforesubmitnolook(Boolean booleanValue) {
        put("beforesubmitnolook", booleanValue);
    }

    public void setDataMapDimensions(List dataMapDiss) {
        put("dataMapDimensions", dataMapDiss);
    }

    public void setFormula(String formula) {
        put("formula", formula);
    }

    public void setIssummary(Boolean booleanValue) {
        put("issummary", booleanValue);
    }

    public void setHcolumnkey(Object object) {
        put("hcolumnkey", object);
    }
}
