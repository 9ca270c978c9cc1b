// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.ebcommon.enums;

public enum TemplateTypeEnum {
    DYNA;

    public Integer getType() {
        return null;
    }
}
