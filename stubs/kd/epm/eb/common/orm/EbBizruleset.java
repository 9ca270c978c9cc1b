// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.orm;

public class EbBizruleset {

    public String getStatusString() {
        return null;
    }

    public Long getIdLong() {
        return null;
    }

    public Long getRulebatchLong() {
        return null;
    }

    public String getNumberString() {
        return null;
    }

    public String getNameString() {
        return null;
    }

    public Long getModelLong() {
        return null;
    }

    public Long getBizctrlrangeidLong() {
        return null;
    }

    public String getDescriptionString() {
        return null;
    }

    public String getFormulashowString() {
        return null;
    }

    public Long getMaindimensionidLong() {
        return null;
    }

    public String getExecuterangeString() {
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
