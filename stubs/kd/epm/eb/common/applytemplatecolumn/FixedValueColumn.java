// Stand-in, not the real class: only what this project calls; a column of an apply template keeping what is set (BaseColumn's
// properties, read back from the template's JSON), its ColumnEnum type set by its class.
package kd.epm.eb.common.applytemplatecolumn;

public class FixedValueColumn extends BaseColumn {

    public FixedValueColumn() {
        put("type", ColumnEnum.FixedValue);
    }

    public void setFieldtype(Object numberField) {
        put("fieldtype", numberField);
    }

    public void setSort(int sort) {
        put("sort", sort);
    }

    public void setScale(int value) {
        put("scale", value);
    }

    public void setCategory(String string) {
        put("category", string);
    }

    public void setTitle(String string) {
        put("title", string);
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

    public void setValueFields(String string) {
        put("valueFields", string);
    }

    public void setType(Object fixedValue) {
        put("type", fixedValue);
    }

    public void setFireUpdEvt(boolean flag) {
        put("fireUpdEvt", flag);
    }

    public String getValueFields() {
        return prop("valueFields", String.class);
    }
}
