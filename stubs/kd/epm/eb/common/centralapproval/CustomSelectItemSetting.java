// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.centralapproval;

public class CustomSelectItemSetting {

    public CustomSelectItemSetting() {
    }

    public void setMultiply(boolean multiply) {
    }

    public Boolean getMustInput() {
        return null;
    }

    public Boolean getMultiply() {
        return null;
    }
}
