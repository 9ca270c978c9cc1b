// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.orm;

public class EbBizruleset {

    public String getStatusString() {
        return null;
    }

    public Object getIdLong() {
        return null;
    }

    public Object getRulebatchLong() {
        return null;
    }

    public String getNumberString() {
        return null;
    }

    public Object getNameString() {
        return null;
    }

    public Long getModelLong() {
        return null;
    }

    public Long getBizctrlrangeidLong() {
        return null;
    }

    public Object getDescriptionString() {
        return null;
    }

    public Object getFormulashowString() {
        return null;
    }

    public Object getMaindimensionidLong() {
        return null;
    }

    public Object getExecuterangeString() {
        return null;
    }

    public CharSequence getPeriodoffsetString() {
        return null;
    }

    public String getFormulastringString() {
        return null;
    }

    public CharSequence getUsescopeString() {
        return null;
    }
}
