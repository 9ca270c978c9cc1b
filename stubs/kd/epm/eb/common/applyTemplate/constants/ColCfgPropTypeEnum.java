// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applyTemplate.constants;

public enum ColCfgPropTypeEnum {
    SUMMARYDISPLAY, EDIT_TYPE;

    public String getName() {
        return null;
    }
}
