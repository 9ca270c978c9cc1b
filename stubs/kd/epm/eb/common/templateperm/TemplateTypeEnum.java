// Stand-in, not the real class: only what this project calls; the kinds of template a permission record holds, with the
// code the template tree gives them (budget "0", apply "1").
package kd.epm.eb.common.templateperm;

public enum TemplateTypeEnum {
    BUDGET, APPLY;

    public static TemplateTypeEnum getTemplateTypeEnumByCode(String templateType) {
        for (TemplateTypeEnum type : values()) {
            if (type.getCode().equals(templateType)) {
                return type;
            }
        }
        return null;
    }

    public String getDesc() {
        return name();
    }

    public String getCode() {
        return String.valueOf(ordinal());
    }
}
