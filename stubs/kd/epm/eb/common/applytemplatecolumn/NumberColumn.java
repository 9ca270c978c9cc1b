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

    public void setFormula(String formula) {
        put("formula", formula);
    }

    public void setIssummary(Boolean booleanValue) {
        put("issummary", booleanValue);
    }

    public void setNumberType(Object value) {
        put("numberType", value);
    }

    public void setIsFormula(Boolean booleanValue) {
        put("isFormula", booleanValue);
    }

    public void setIspercentage(Boolean booleanValue) {
        put("ispercentage", booleanValue);
    }

    public void setDecimaldigit(Integer integer) {
        put("decimaldigit", integer);
    }

    public void setKey(String string) {
        put("key", string);
    }

    public void setTitle(Object object) {
        put("title", object);
    }

    public void setIgnoreDB(boolean flag) {
        put("ignoreDB", flag);
    }

    public void setEnable(boolean flag) {
        put("enable", flag);
    }

    public void setHcolumnkey(Object object) {
        put("hcolumnkey", object);
    }

    public void setSummaryDisplay(boolean flag) {
        put("summaryDisplay", flag);
    }
}
