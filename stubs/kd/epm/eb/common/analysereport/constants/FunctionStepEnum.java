// Stand-in, not the real class: only what this project calls; a step's form key and name are its own name (lower case
// for the form key: the step page's form ids are not visible), its index its place among the steps.
package kd.epm.eb.common.analysereport.constants;

public enum FunctionStepEnum {
    MEMBERFILTER, SHOWSETTING;

    public Object getFormKey() {
        return name().toLowerCase();
    }

    public String getName() {
        return name();
    }

    public int getStepIndex() {
        return ordinal();
    }
}
