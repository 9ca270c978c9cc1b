// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.constants;

public enum FunctionStepEnum {
    MEMBERFILTER, SHOWSETTING;

    public Object getFormKey() {
        return null;
    }

    public String getName() {
        return null;
    }

    public int getStepIndex() {
        return 0;
    }
}
