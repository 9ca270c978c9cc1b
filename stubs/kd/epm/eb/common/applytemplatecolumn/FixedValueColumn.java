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

    public void setCategory(String category) {
        put("category", category);
    }

    public void setTitle(String title) {
        put("title", title);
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

    public void setValueFields(String valueFields) {
        put("valueFields", valueFields);
    }

    public void setType(Object fixedValue) {
        put("type", fixedValue);
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        put("fireUpdEvt", fireUpdEvt);
    }

    public String getValueFields() {
        return prop("valueFields", String.class);
    }
}
