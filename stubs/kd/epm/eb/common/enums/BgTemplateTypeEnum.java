// Stand-in, not the real class: only what this project calls, with plain defaults; a type's number is the template's
// templatetype (1 dynamic, 4 fixed: the numbers the callers compare with and parse).
package kd.epm.eb.common.enums;

public enum BgTemplateTypeEnum {
    DYNAMIC("1"), EBFIX("4");

    private final String number;

    BgTemplateTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
