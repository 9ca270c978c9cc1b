// Stand-in, not the real class: only what this project calls, with plain defaults; a type's number is its name.
package kd.epm.eb.common.enums;

public enum BgTemplateTypeEnum {
    DYNAMIC, EBFIX;

    public String getNumber() {
        return name();
    }
}
