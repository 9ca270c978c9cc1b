// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.edit;

public class ExecuterangePojo {
    private String valueString;

    private boolean disabledBoolean;

    public ExecuterangePojo setDisabledBoolean(boolean disabledBoolean) {
        this.disabledBoolean = disabledBoolean;
        return this;
    }
    public boolean getDisabledBoolean() {
        return disabledBoolean;
    }

    public ExecuterangePojo setValueString(String valueString) {
        this.valueString = valueString;
        return this;
    }

    public String getValueString() {
        return valueString;
    }
}
