// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applyTemplate.constants;

public enum ColCfgPresetFieldsEnum {
    EDIT_TYPE;

    public Object getKey() {
        return null;
    }

    public String getName() {
        return null;
    }

    public static boolean isPresetField(String controlKey) {
        return false;
    }
}
