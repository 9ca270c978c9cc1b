// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.templateperm;

public enum TemplateTypeEnum {
    BUDGET, APPLY;

    public static TemplateTypeEnum getTemplateTypeEnumByCode(String templateType) {
        return null;
    }

    public String getDesc() {
        return null;
    }

    public String getCode() {
        return null;
    }
}
