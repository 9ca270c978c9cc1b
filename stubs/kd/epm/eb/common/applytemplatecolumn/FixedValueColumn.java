// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applytemplatecolumn;

public class FixedValueColumn extends BaseColumn {

    public void setFieldtype(Object numberField) {
    }

    public void setSort(int sort) {
    }

    public void setScale(int value) {
    }

    public void setCategory(String string) {
    }

    public void setTitle(String string) {
    }

    public void setIsmustinput(Boolean booleanValue) {
    }

    public void setIspullfrommodel(Boolean booleanValue) {
    }

    public void setIsdoubletitle(Boolean booleanValue) {
    }

    public void setGrouptitle(String string) {
    }

    public void setValueFields(String string) {
    }

    public void setType(Object fixedValue) {
    }

    public void setFireUpdEvt(boolean flag) {
    }

    public String getValueFields() {
        return null;
    }
}
