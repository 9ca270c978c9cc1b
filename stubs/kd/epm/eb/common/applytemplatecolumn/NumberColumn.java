// Stand-in, not the real class: only what this project calls; a column of an apply template keeping what is set (BaseColumn's
// properties, read back from the template's JSON), its ColumnEnum type set by its class.
package kd.epm.eb.common.applytemplatecolumn;

public class NumberColumn extends BaseColumn {

    public NumberColumn() {
        put("type", ColumnEnum.NumberC);
    }

    public boolean isIsFormula() {
        Object v = prop("isFormula", Boolean.class);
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

    public Object getNumberType() {
        return prop("numberType", null);
    }

    public boolean isIspercentage() {
        Object v = prop("ispercentage", Boolean.class);
        return v == null ? false : (Boolean) v;
    }

    public Integer getDecimaldigit() {
        return prop("decimaldigit", Integer.class);
    }

    public String getFormula() {
        return prop("formula", String.class);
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

    public void setFormula(String formula) {
        put("formula", formula);
    }

    public void setIssummary(Boolean summary) {
        put("issummary", summary);
    }

    public void setNumberType(Object value) {
        put("numberType", value);
    }

    public void setIsFormula(Boolean formula) {
        put("isFormula", formula);
    }

    public void setIspercentage(Boolean percentage) {
        put("ispercentage", percentage);
    }

    public void setDecimaldigit(Integer decimalDigit) {
        put("decimaldigit", decimalDigit);
    }

    public void setKey(String key) {
        put("key", key);
    }

    public void setTitle(Object title) {
        put("title", title);
    }

    public void setIgnoreDB(boolean ignoreDB) {
        put("ignoreDB", ignoreDB);
    }

    public void setEnable(boolean enable) {
        put("enable", enable);
    }

    public void setHcolumnkey(Object hColumnKey) {
        put("hcolumnkey", hColumnKey);
    }

    public void setSummaryDisplay(boolean summaryDisplay) {
        put("summaryDisplay", summaryDisplay);
    }
}
